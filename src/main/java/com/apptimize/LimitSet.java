/*
 * Holds the limits JSON without reading it.
 */
package com.apptimize;

import org.json.JSONObject;

/** The limits of a targeting payload, kept as the metadata gives them and written back unchanged. */
public class LimitSet {
    private final JSONObject json;

    /**
     * Keeps the very object it was given, not a copy, so a change to it by anyone holding it shows
     * in toJson; a null object stays null.
     */
    LimitSet(JSONObject json) {
        this.json = json;
    }

    public static LimitSet fromJson(JSONObject json) {
        return new LimitSet(json);
    }

    public JSONObject toJson() {
        return json;
    }
}
