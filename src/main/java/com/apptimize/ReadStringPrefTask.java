/*
 * Reads a String under key from the SettingsStore preferences, using defValue when none is stored,
 * and places it in the AtomicReference for the caller.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadStringPrefTask extends InstrumentationCounter {
    final AtomicReference value;
    final String defValue;
    final Context appContext;
    final SettingsStore preferences;
    final String key;

    ReadStringPrefTask(SettingsStore preferences, AtomicReference value, Context appContext, String key, String defValue) {
        this.preferences = preferences;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites permits both reads and writes. The saved policy is put back in
        // finally whether or not getString throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.value.set(this.preferences.getPreferences(this.appContext).getString(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
