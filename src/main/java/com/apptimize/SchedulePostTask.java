/*
 * When run, schedules a SchedulePostRunnable built around itself on the stored dispatcher; that
 * runnable reaches the screenshot sender through this object.
 */
package com.apptimize;

class SchedulePostTask extends InstrumentationCounter {
    final ScreenshotSender owner;
    final Dispatcher scheduler;

    SchedulePostTask(final ScreenshotSender owner, final Dispatcher scheduler) {
        this.owner = owner;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new SchedulePostRunnable(this));
    }
}
