/*
 * Declares one method that takes a source SharedPreferences store and the editor of a target
 * store.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferencesMigrator {

    public void migrate( SharedPreferences from , SharedPreferences.Editor to );

}
