/*
 * Pairs a Runnable with a started flag that is read and written under the task's own lock object.
 */
package com.apptimize;

/** A task that FlagAndRunTask runs once, marking it started first under the lock. */
class DeferredTask {
    final Object lock = new Object();
    boolean started;
    final Runnable task;

    DeferredTask(Runnable task) {
        this.task = task;
    }
}
