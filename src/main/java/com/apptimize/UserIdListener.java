/*
 * Only the editor is touched, never the source preferences: the same AppUtils.STRINGS key is
 * removed for a null id and written otherwise, and committing is left to the editor's owner.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** Stores the user id (null removes it). */
class UserIdListener implements PreferencesMigrator {
    final String newUserId;

    UserIdListener(String newUserId) {
        this.newUserId = newUserId;
    }

    @Override
    public void migrate(SharedPreferences from, SharedPreferences.Editor to) {
        if (newUserId == null) {
            to.remove(AppUtils.STRINGS[16]);
        } else {
            to.putString(AppUtils.STRINGS[16], newUserId);
        }
    }
}
