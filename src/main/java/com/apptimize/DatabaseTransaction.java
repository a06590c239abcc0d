/*
 * Wraps one database transaction for the helper: the constructor begins it, markSuccessful flags
 * it for commit, finish ends it, and each query in between runs inside it through the helper.
 * finish must be called last, because it clears the database reference and any later query would
 * pass null to the helper.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseTransaction implements TransactionOps {
    final DatabaseHelper helper;
    protected SQLiteDatabase database;

    public DatabaseTransaction(DatabaseHelper dbHelper) {
        this.helper = dbHelper;
        database = dbHelper.getInitializedDatabase();
        // The transaction begins at construction, so every instance must reach finish to end it.
        database.beginTransaction();
    }

    @Override
    public void markSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void finish() {
        try {
            // Android commits only if setTransactionSuccessful ran before endTransaction;
            // otherwise the work is rolled back.
            database.endTransaction();
        } finally {
            database = null;
        }
    }

    @Override
    public String queryString(String key) {
        return helper.readValue(database, key);
    }

    @Override
    public List<JSONObject> queryAll() {
        return helper.readAllEvents(database);
    }

    @Override
    public int count() {
        return helper.countEvents(database);
    }

    @Override
    public JSONObject queryJson() {
        return helper.readConfig(database);
    }
}
