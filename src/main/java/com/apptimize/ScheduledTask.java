/*
 * A Task whose run does not execute the runnable itself but schedules it on the executor after
 * delayMillis.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A timer task (TaskFactory.newScheduledTask) that, when its timer fires, schedules its runnable on the
 * executor after a further delay.
 */
class ScheduledTask extends Task {
    final Long delayMillis;

    ScheduledTask(ScheduledExecutorService executor, InstrumentationCounter runnable, Long delayMillis, EventTracker tracker) {
        super(executor, runnable);
        this.delayMillis = delayMillis;
    }

    /**
     * A null delay schedules at once; an executor that is not a ScheduledExecutorService fails the
     * cast with ClassCastException.
     */
    @Override
    public void run() {
        ((ScheduledExecutorService) executor).schedule(runnable, delayMillis == null ? 0L : delayMillis, TimeUnit.MILLISECONDS);
    }
}
