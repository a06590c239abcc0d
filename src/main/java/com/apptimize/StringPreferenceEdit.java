/*
 * Writes one String under the given key into a preferences editor during a migration; nothing is
 * persisted until whoever owns the editor commits or applies it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPreferenceEdit implements PreferencesMigrator {
    final SettingsStore store;
    final String key;
    final String value;

    StringPreferenceEdit(SettingsStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences sp, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
