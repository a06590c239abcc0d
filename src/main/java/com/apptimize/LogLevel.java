/*
 * Lists the kinds of report or job, from log severities to special cases.
 */
package com.apptimize;

/**
 * Kind of a report or background job handed to the runtime's TaskExecutor.
 */
enum LogLevel {
    VERBOSE, DEBUG, INFO, WARNING, ERROR, NORMAL, REPORT, CERTIFICATE, HOOK_FAILURE, DEFAULT
}
