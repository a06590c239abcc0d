/*
 * Groups list entries with a name and a type so they can be sent together.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A named, typed list of entries, sent as JSON (JsonPayload). */
class PayloadSource {
    final List<ListEntry> items;
    final String name;
    final String type;

    PayloadSource(List<ListEntry> items, String name, String type) {
        this.items = items;
        this.name = name;
        this.type = type;
    }

    JSONObject toJson() throws JSONException {
        // Each call builds a new JsonPayload from the current fields, so changes made to items
        // between calls show up in the next result.
        return new JsonPayload(this);
    }
}
