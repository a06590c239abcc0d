/*
 * Immutable key, value and type triple with JSON conversion one object or one array at a time, and
 * a conversion into ValueAction items for action processing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A value the metadata sets: a variable's name and value (a variant's values, a branch's flag). */
public class Flags {
    public static boolean enabled;

    private static final String[] KEYS = {"", "", ""};

    private final String key;
    private final Object value;
    private final String type;

    public Flags(String key, Object value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * optString falls back to null, so a missing key or type becomes null; opt gives null for a
     * missing value.
     */
    public static Flags fromJson(JSONObject json) {
        return new Flags(json.optString(KEYS[0], null), json.opt(KEYS[1]), json.optString(KEYS[2], null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], key);
        json.put(KEYS[1], value);
        json.put(KEYS[2], type);
        return json;
    }

    /**
     * Entries that are not JSON objects are skipped: an array of an object, the number 5 and null
     * yields one Flags.
     */
    public static List<Flags> fromJson(JSONArray json) {
        List<Flags> flags = new ArrayList<Flags>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item != null) {
                flags.add(fromJson(item));
            }
        }
        return flags;
    }

    /**
     * Each entry goes through toJson; a JSONException from any entry aborts the whole array.
     */
    public static JSONArray toJsonArray(List<Flags> flags) throws JSONException {
        JSONArray array = new JSONArray();
        for (Flags flag : flags) {
            array.put(flag.toJson());
        }
        return array;
    }

    /** The values as actions, whose resources a preprocessor such as ImageLoader resolves. */
    public static List<Action> toActions(List<Flags> flags) {
        List<Action> actions = new ArrayList<Action>();
        for (Flags flag : flags) {
            actions.add(new ValueAction(flag.getKey(), flag.getType(),
                    flag.getValue() == null ? null : String.valueOf(flag.getValue())));
        }
        return actions;
    }
}
