/*
 * Adds writes to the transaction, each sent through the helper on the same open database, so reads
 * and writes share one transaction and are kept only if markSuccessful is called before finish.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class WritableDatabaseTransaction extends DatabaseTransaction implements WriteOps {
    public WritableDatabaseTransaction(DatabaseHelper helper) {
        super(helper);
    }

    @Override
    public void putValue(String key, String value) {
        helper.insertKeyValue(database, key, value);
    }

    @Override
    public void removeKey(String key)
    {
        helper.runStatement(database,key);
    }
    @Override
    public void saveEvents(List<Event> events)
    {
        helper.insertEvents(database, events);
    }
    @Override
    public void saveJsonList(List<JSONObject> events)
    {
        helper.deleteEvents(database, events);
    }
}
