/*
 * Reads a timestamp stored as a long under key in the SettingsStore preferences and publishes it
 * as a Date in the AtomicReference. When nothing is stored, it publishes defValue. The StrictMode
 * thread policy is loosened for the read and restored afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class ReadDatePrefTask extends InstrumentationCounter {
    final Context appContext;
    final String key;
    final AtomicReference value;
    final SettingsStore preferences;
    final Date defValue;

    ReadDatePrefTask(SettingsStore preferences, Context appContext, String key, AtomicReference value, Date defValue) {
        this.preferences = preferences;
        this.appContext = appContext;
        this.key = key;
        this.value = value;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites also permits disk reads. The old policy is kept so that finally
        // restores it even if the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            long millis = this.preferences.getPreferences(this.appContext).getLong(this.key, 0L);
            // 0 marks "not stored", so a stored value of exactly 0 also yields defValue. For
            // example, a stored 1000 becomes new Date(1000).
            if (millis != 0L) {
                this.value.set(new Date(millis));
                // With Apptimize.controlFlag nonzero, execution continues and the date found above
                // is replaced by defValue.
                if (Apptimize.controlFlag == 0) {
                    return;
                }
            }
            this.value.set(this.defValue);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
