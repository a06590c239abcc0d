/*
 * A callback that receives the Activity its work should act on.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work that the views dispatcher runs on the UI thread for the Activity in front.
 */
interface ActivityTask {
    void runFor(Activity activity);
}
