/*
 * Sends a captured bitmap for an activity through the screenshot sender with no view hierarchy and
 * true as the final flag, whereas ShotHierarchyTask passes a hierarchy and false.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ShotActivityTask extends InstrumentationCounter {
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotSender owner;

    ShotActivityTask(final ScreenshotSender owner, final Activity activity, final Bitmap shotBitmap) {
        this.owner = owner;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        ScreenshotSender.sendShot(owner, this.activity, this.shotBitmap, null, true);
    }
}
