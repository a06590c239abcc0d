/*
 * Implements TransactionOps without side effects: markSuccessful and finish do nothing, and every
 * query finds no data.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** What openSession() hands out while the database is still being created: an empty store. */
class CreatingDatabaseAccess implements TransactionOps {
    final DatabaseHelper helper;

    CreatingDatabaseAccess(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void markSuccessful() {
    }

    @Override
    public void finish() {
    }

    @Override
    public String queryString(String key) {
        return null;
    }

    @Override
    public List<JSONObject> queryAll() {
        // Returns a new list on each call, so callers can add to it without changing any shared
        // state.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject queryJson() {
        return null;
    }
}
