/*
 * Runnable that, when run, passes its stored activity and screenshot sender owner to the sender's
 * capture-with-hierarchy step.
 */
package com.apptimize;

import android.app.Activity;

class ActivityHandlerTask extends InstrumentationCounter {
    final Activity activity;
    final ScreenshotSender owner;

    ActivityHandlerTask(final ScreenshotSender owner, final Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        ScreenshotSender.captureWithHierarchy(owner, this.activity);
    }
}
