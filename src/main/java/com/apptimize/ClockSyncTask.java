package com.apptimize;

class ClockSyncTask extends SdkRunnable {

    final Timekeeper timekeeper;
    final EventTracker clock;
    final SdkRunnable runnable;

    ClockSyncTask(Timekeeper timekeeper, EventTracker clock, SdkRunnable runnable) {
        this.timekeeper = timekeeper;
        this.clock = clock;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (timekeeper) {
            timekeeper.timestamp = clock.now();
        }
        runnable.run();
    }
}
