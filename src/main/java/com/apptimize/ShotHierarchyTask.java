/*
 * Sends a screenshot bitmap together with its view hierarchy JSON for an activity through the
 * screenshot sender, with false as the final flag; the hierarchy-free version in ShotActivityTask
 * passes null and true instead.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ShotHierarchyTask extends InstrumentationCounter {
    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotSender owner;

    ShotHierarchyTask(final ScreenshotSender owner, final Activity activity, final Bitmap shotBitmap, final JSONArray viewHierarchy) {
        this.owner = owner;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        ScreenshotSender.sendShot(owner, this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
