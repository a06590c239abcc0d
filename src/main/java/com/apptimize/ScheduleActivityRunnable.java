/*
 * The per-Activity step of ScheduleActivityTask: runs an ActivityHandlerTask for the given
 * Activity with the task's own owner, synchronously on the calling thread.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Takes a screenshot with the view hierarchy of the Activity in front.
 */
class ScheduleActivityRunnable implements ActivityTask {
    final ScheduleActivityTask owner;

    ScheduleActivityRunnable(ScheduleActivityTask owner) {
        this.owner = owner;
    }

    @Override
    public void runFor(Activity activity) {
        new ActivityHandlerTask(owner.owner, activity).run();
    }
}
