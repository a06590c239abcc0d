package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceEdit implements PreferenceEdit {

    final PreferenceStore preferenceStore;
    final String key;
    final boolean value;

    BooleanPreferenceEdit(PreferenceStore preferenceStore, String key, boolean value) {
        this.preferenceStore = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPreferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }

}
