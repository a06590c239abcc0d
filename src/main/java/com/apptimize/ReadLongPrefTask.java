/*
 * Reads a long under key from the SettingsStore preferences, falling back to defValue when none is
 * stored, and stores it boxed in the AtomicReference. StrictMode disk reads are allowed only
 * around this call.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadLongPrefTask extends InstrumentationCounter {
    final AtomicReference value;
    final long defValue;
    final Context appContext;
    final SettingsStore preferences;
    final String key;

    ReadLongPrefTask(SettingsStore preferences, AtomicReference value, Context appContext, String key, long defValue) {
        this.preferences = preferences;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The previous policy is restored in finally, so a read that throws does not leave disk
        // reads allowed on this thread.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            this.value.set(this.preferences.getPreferences(this.appContext).getLong(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
