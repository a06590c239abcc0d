/*
 * Clears every key through the given editor. The change takes effect only when the editor is
 * committed or applied, which this method does not do.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** The edit SettingsStore.reset applies: it clears all of the library's preferences. */
class ClearPreferencesEdit implements PreferencesMigrator {
    final SettingsStore store;

    ClearPreferencesEdit(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void migrate(SharedPreferences sp, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
