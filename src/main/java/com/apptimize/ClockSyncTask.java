/*
 * Stamps the timekeeper with the clock's current time, then runs the wrapped task.
 */
package com.apptimize;

class ClockSyncTask extends InstrumentationCounter {

    final Timekeeper timekeeper;
    final EventTracker clock;
    final InstrumentationCounter runnable;

    ClockSyncTask(Timekeeper timekeeper, EventTracker clock, InstrumentationCounter runnable) {
        this.timekeeper = timekeeper;
        this.clock = clock;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // Locked on the timekeeper; the lock is released before the wrapped task runs.
        synchronized (timekeeper) {
            timekeeper.timestamp = clock.now();
        }
        runnable.run();
    }
}
