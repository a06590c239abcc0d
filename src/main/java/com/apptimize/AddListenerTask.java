/*
 * Opens one editor, lets the migrator read the current values and write into the editor, and
 * commits the edit synchronously.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/**
 * Applies one edit (a PreferencesMigrator) to the library's preferences and commits it.
 */
class AddListenerTask extends InstrumentationCounter {
    final SettingsStore store;
    final Context appContext;
    final PreferencesMigrator migrator;

    AddListenerTask(SettingsStore store, Context appContext, PreferencesMigrator migrator) {
        this.store = store;
        this.appContext = appContext;
        this.migrator = migrator;
    }

    @Override
    public void run() {
        // commit writes to disk on this thread, so disk writes are allowed while it runs, to avoid
        // a StrictMode violation.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences preferences = store.getPreferences(appContext);
            SharedPreferences.Editor editor = preferences.edit();
            migrator.migrate(preferences, editor);
            editor.commit();
        } finally {
            // This runs in finally, so the old policy comes back even if the migrator throws; in
            // that case commit never runs and the edit is dropped.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
