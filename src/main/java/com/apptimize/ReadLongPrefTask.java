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

    ReadLongPrefTask(SettingsStore paramPreferenceStore, AtomicReference paramAtomicReference, Context paramContext, String paramString, long paramLong) {
        this.preferences = paramPreferenceStore;
        this.value = paramAtomicReference;
        this.appContext = paramContext;
        this.key = paramString;
        this.defValue = paramLong;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            this.value.set(this.preferences.getPreferences(this.appContext).getLong(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
