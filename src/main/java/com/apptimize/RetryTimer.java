/*
 * Holds one task in a volatile field and, on schedule, runs it once after the given delay on the
 * shared scheduler; with no task set nothing happens.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

/**
 * Runs the screenshot sender's last send again after a delay.
 */
class RetryTimer {
    private volatile Runnable task;

    void setTask(Runnable task) {
        this.task = task;
    }

    void schedule(long delayMs) {
        // Read once into a local, so a concurrent setTask(null) cannot clear it between the check
        // and the call.
        Runnable current = task;
        if (current != null) {
            Scheduling.scheduler.schedule(current, delayMs, TimeUnit.MILLISECONDS);
        }
    }
}
