/*
 * Turns one setting object into the subclass chosen by the JSON type of its value, keeping the
 * version and optional id that every subclass shares. Array values are parsed element by element
 * into ListValues. Object values are handed to NodeSettings.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A format-3 setting: its version and id, and a value whose JSON type gives the kind of setting. */
public abstract class SettingsModel {
    public static boolean stopAfterFirst;
    public static boolean strictFlow;

    private static final String[] KEYS = {"", "", ""};

    private final long version;
    private final Long id;

    protected SettingsModel(long version, Long id) {
        this.version = version;
        this.id = id;
    }

    public static SettingsModel fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        // optLong gives 0 when the version is absent.
        long version = json.optLong(KEYS[0]);
        // The id stays null when its key is absent, which keeps "no id" apart from an id of 0.
        Long id = json.has(KEYS[1]) ? json.getLong(KEYS[1]) : null;
        Object value = json.opt(KEYS[2]);
        // The order of the checks matters: Integer and Long are tested before the general Number
        // case. For example, 5 becomes an int setting and 2.5 becomes a double setting.
        if (value instanceof Boolean) {
            return new BoolSettingModel(version, id, (Boolean) value);
        } else if (value instanceof String) {
            return new StringSettingModel(version, id, (String) value);
        } else if (value instanceof Integer || value instanceof Long) {
            return new IntSettingModel(version, id, ((Number) value).intValue());
        } else if (value instanceof Number) {
            return new DoubleSettingModel(version, id, ((Number) value).doubleValue());
        } else if (value instanceof JSONArray) {
            List<ListValue> values = new ArrayList<ListValue>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Each element must be an object; getJSONObject throws otherwise, and the whole
                // setting fails.
                values.add(ListValue.fromJson(array.getJSONObject(i)));
            }
            return new ListSettingModel(version, id, values);
        } else if (value instanceof JSONObject) {
            return NodeSettings.fromJson(version, id, (JSONObject) value);
        }
        // Reached for a missing value, where opt returns null and the message is the text "null",
        // and for any other type.
        throw new JSONException(String.valueOf(value));
    }

    public long getVersion() {
        return version;
    }

    public Long getId() {
        return id;
    }
}
