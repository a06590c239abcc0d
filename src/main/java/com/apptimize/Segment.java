/*
 * Reads and writes one JSON array of flags under a single key, through Criteria.
 */
package com.apptimize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** A segment of a format-3 experiment: its criteria's values. */
public class Segment {
    private static final String KEY = "";

    final Criteria criteria;

    Segment(Criteria criteria) {
        this.criteria = criteria;
    }

    public static Segment fromJson(JSONObject json) {
        // optJSONArray gives null for a missing key or a value that is not an array, and that null
        // goes on to Criteria.fromJson.
        return new Segment(Criteria.fromJson(json.optJSONArray(KEY)));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The flags are copied into a new list before conversion.
        json.put(KEY, Flags.toJsonArray(new ArrayList<Flags>(criteria.flags)));
        return json;
    }
}
