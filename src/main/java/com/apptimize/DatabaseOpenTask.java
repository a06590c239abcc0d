/*
 * Runs helper.getInitializedDatabase() when executed, so the open or creation happens on whichever
 * thread runs this task rather than on the thread that submitted it.
 */
package com.apptimize;

/** Opens (creating if need be) the database off the caller's thread; DatabaseHelper.scheduleOpen submits it once. */
class DatabaseOpenTask extends InstrumentationCounter {
    final DatabaseHelper helper;

    DatabaseOpenTask(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.getInitializedDatabase();
    }
}
