/*
 * When run, passes a ScheduleActivityRunnable built around itself to the dispatcher's schedule
 * method; that runnable reaches the screenshot sender through this object.
 */
package com.apptimize;

class ScheduleActivityTask extends InstrumentationCounter {
    final ScreenshotSender owner;
    final Dispatcher scheduler;

    ScheduleActivityTask(final ScreenshotSender owner, final Dispatcher scheduler) {
        this.owner = owner;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduleActivityRunnable(this));
    }
}
