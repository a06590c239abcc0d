/*
 * Key and value are package-visible and read directly by ListItemFlag and by toJson.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** One named value of a list setting. */
public class ListEntry {
    final String key;
    final Object value;

    ListEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The entries as one JSON object, each value under its key (the reverse of ListValue.fromJson). */
    static JSONObject toJson(List<ListEntry> entries) throws JSONException {
        JSONObject json = new JSONObject();
        for (ListEntry entry : entries) {
            json.put(entry.key, entry.value);
        }
        return json;
    }
}
