/*
 * Declares a callback that is handed an Android Activity instance.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    public void onActivity(Activity activity);
}
