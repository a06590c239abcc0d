package com.apptimize;

import android.annotation.SuppressLint;
import android.os.StrictMode;

/**
 * Returns a new thread policy that permits unbuffered I/O; NewApi lint is suppressed, so callers
 * must check the API level.
 */
class StrictModeHelper {

    @SuppressLint("NewApi")
    public static StrictMode.ThreadPolicy createPermissivePolicy() {
        return new StrictMode.ThreadPolicy.Builder()
                .permitUnbufferedIo()
                .build();
    }
}
