/*
 * The per-Activity step of SchedulePostTask: passes the Activity and the task's owning sender to
 * captureScreen, which draws it on the calling thread.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Takes a screenshot alone (sent only where the screen changed) of the Activity in front.
 */
class SchedulePostRunnable implements ActivityTask {
    final SchedulePostTask owner;

    SchedulePostRunnable(SchedulePostTask owner) {
        this.owner = owner;
    }

    @Override
    public void runFor(Activity activity) {
        ScreenshotSender.captureScreen(owner.owner, activity);
    }
}
