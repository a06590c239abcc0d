/*
 * A migration step that writes one fixed long under one key into the supplied editor, ignoring the
 * current preferences and the stored SettingsStore; committing the editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceEdit implements PreferencesMigrator {
    final String key;
    final long value;
    final SettingsStore store;
    LongPreferenceEdit(SettingsStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences sp, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
