/*
 * Writes one Date into a SharedPreferences editor as epoch milliseconds when this migration step
 * runs.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

/** Stores a date as its milliseconds, which ReadDatePrefTask reads back (0 stands for none). */
class DatePreferenceEdit implements PreferencesMigrator {
    final SettingsStore store;
    final String key;
    final Date value;

    DatePreferenceEdit(SettingsStore store, String key, Date value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void migrate(SharedPreferences sp, SharedPreferences.Editor editor) {
        // A null date writes 0L and any other date its getTime(), e.g. a date 1000 ms after the
        // epoch writes 1000; the editor is only filled here, never applied or committed.
        editor.putLong(key, value == null ? 0L : value.getTime());
    }
}
