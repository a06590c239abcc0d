/*
 * Migration step that writes one boolean, fixed at construction, under one fixed key into the
 * supplied editor. It ignores the old preferences, and migrate does not read the stored
 * SettingsStore.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceEdit implements PreferencesMigrator {

    final SettingsStore preferenceStore;
    final String key;
    final boolean value;

    BooleanPreferenceEdit(SettingsStore preferenceStore, String key, boolean value) {
        this.preferenceStore = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences oldPreferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }

}
