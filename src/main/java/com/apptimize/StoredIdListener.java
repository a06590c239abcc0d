/*
 * Makes sure an id exists. It reads the id from the old preferences, puts a new random UUID on the
 * editor when there is none, and reports the id in the AtomicReference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Under the preferences' lock: reads the stored id again and, when there is none yet, stores a new random one.
 */
class StoredIdListener implements PreferencesMigrator {
    final AtomicReference<String> result;

    StoredIdListener(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void migrate(SharedPreferences from, SharedPreferences.Editor to) {
        String id = from.getString(AppUtils.STRINGS[12], null);
        // The new id is only put on the editor; nothing here commits it. The result is set in both
        // cases, to the stored id or the new one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            to.putString(AppUtils.STRINGS[12], id);
        }
        result.set(id);
    }
}
