/*
 * Builds a shot message for the next shot index from the sender's current screen and sends it,
 * advancing the sender's index only after a successful send; a ShotRetryException reschedules the
 * attempt on the retry timer.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ShotRetryTask extends InstrumentationCounter {
    final JSONArray viewHierarchy;
    final Bitmap shotBitmap;
    final ScreenshotSender owner;

    ShotRetryTask(final ScreenshotSender owner, final Bitmap shotBitmap, final JSONArray viewHierarchy) {
        this.owner = owner;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // For example, with shotIndex 4 the message is built for index 5, and shotIndex
            // becomes 5 only if building returns a message and sending completes without a retry
            // exception.
            final int nextIndex = owner.shotIndex + 1;
            final JSONObject data = ScreenshotSender.buildShotMessage(owner, shotBitmap, owner.currentScreen, nextIndex, viewHierarchy);
            if (data == null) {
                return;
            }

            ScreenshotSender.sendMessage(owner, data);
            owner.shotIndex = nextIndex;
        } catch (final ShotRetryException retry) {
            owner.retryTimer.schedule(200L);
        }
    }
}
