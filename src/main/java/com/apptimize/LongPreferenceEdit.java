package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceEdit implements PreferenceEdit {
    final String key;
    final long value;
    final PreferenceStore store;
    LongPreferenceEdit(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences sp, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
