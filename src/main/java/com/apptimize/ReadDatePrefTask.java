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

    ReadDatePrefTask(SettingsStore paramPreferenceStore, Context paramContext, String paramString, AtomicReference paramAtomicReference, Date paramDate) {
        this.preferences = paramPreferenceStore;
        this.appContext = paramContext;
        this.key = paramString;
        this.value = paramAtomicReference;
        this.defValue = paramDate;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            long millis = this.preferences.getPreferences(this.appContext).getLong(this.key, 0L);
            if (millis != 0L) {
                this.value.set(new Date(millis));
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
