/*
 * onActivityPaused has an empty default, so implementers that care only about the front activity
 * and the background can leave it out.
 */
package com.apptimize;

import android.app.Activity;

/**
 * What the library hears of the app's activities: an activity came to the front or left it, or the app left the
 * foreground.
 */
interface LifecycleCallbacks {
    void onLifecycle();

    void onActivityLifecycle(Activity activity);

    default void onActivityPaused(Activity activity) {
    }
}
