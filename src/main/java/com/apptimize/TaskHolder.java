/*
 * A plain mutable holder for one Future that tasks share.
 */
package com.apptimize;

import java.util.concurrent.Future;

/**
 * Outer of ClearFieldTask: holds the pending task that ClearFieldTask clears once it has run.
 * Nothing in the library builds one.
 */
class TaskHolder {
    Future<?> pendingTask;
}
