/*
 * Keys and values are plain strings, and events can be saved either as Event objects or as raw
 * JSON objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A write transaction on the store: key/value writes, new events in, uploaded events out. */
interface WriteOps extends TransactionOps {
    void putValue(String key, String value);

    void removeKey(String key);

    void saveEvents(List<Event> events);

    void saveJsonList(List<JSONObject> events);
}
