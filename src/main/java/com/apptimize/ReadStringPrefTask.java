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

    ReadStringPrefTask(SettingsStore paramPreferenceStore, AtomicReference paramAtomicReference, Context paramContext, String paramString1, String paramString2) {
        this.preferences = paramPreferenceStore;
        this.value = paramAtomicReference;
        this.appContext = paramContext;
        this.key = paramString1;
        this.defValue = paramString2;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.value.set(this.preferences.getPreferences(this.appContext).getString(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
