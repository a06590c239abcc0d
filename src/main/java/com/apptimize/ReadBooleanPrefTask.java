/*
 * Reads one boolean preference into a shared reference, so another thread can pick up the value
 * after the task has run.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadBooleanPrefTask extends InstrumentationCounter {
    final SettingsStore preferences;
    final AtomicReference<Boolean> value;
    final Context appContext;
    final String key;
    final boolean defValue;

    ReadBooleanPrefTask(SettingsStore preferences, AtomicReference<Boolean> value, Context appContext, String key, boolean defValue) {
        this.preferences = preferences;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed on this thread only while the preference is read, so StrictMode
        // does not flag loading the preferences.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            this.value.set(this.preferences.getPreferences(this.appContext).getBoolean(this.key, this.defValue));
        } finally {
            // The old policy is restored in finally, even if the read throws.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
