/*
 * Wraps a JSONObject unchanged. fromJson stores it and toJson returns that very instance, so a
 * change made through either one shows in both.
 */
package com.apptimize;

import org.json.JSONObject;

/** The statistics part of a format-3 bundle, kept as the metadata gives it. */
public class StatsModel {
    private final JSONObject json;

    StatsModel(JSONObject json) {
        this.json = json;
    }

    public static StatsModel fromJson(JSONObject json) {
        return new StatsModel(json);
    }

    public JSONObject toJson() {
        return json;
    }
}
