/*
 * Carries no data; callers tell the two events apart by the constant alone.
 */
package com.apptimize;

/**
 * Events that StateStore reports through the runtime's storage (TaskExecutor.reportEvent).
 */
enum EventType {
    PREVIOUS_STATE, DISABLED
}
