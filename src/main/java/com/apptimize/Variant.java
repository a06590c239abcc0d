/*
 * fromJson takes the name from KEYS[0], builds settings from the optional list under KEYS[1] and
 * an optional default under KEYS[2], both parsed by SettingsModel.fromJson. The source JSON is
 * kept whole for toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variant of a format-3 experiment: its name, its settings and its default setting. */
public class Variant {
    private static final String[] KEYS = {"", "", ""};

    private final String name;
    private final List<SettingsModel> settings;
    private final SettingsModel defaultSettings;
    private final JSONObject json;

    Variant(String name, List<SettingsModel> settings, SettingsModel defaultSettings, JSONObject json) {
        this.name = name;
        this.settings = settings;
        this.defaultSettings = defaultSettings;
        this.json = json;
    }

    public static Variant fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        List<SettingsModel> settings = new ArrayList<SettingsModel>();
        // A missing list gives no settings, but an element that is not an object makes
        // getJSONObject throw.
        JSONArray array = json.optJSONArray(KEYS[1]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                settings.add(SettingsModel.fromJson(array.getJSONObject(i), environment));
            }
        }
        JSONObject defaults = json.optJSONObject(KEYS[2]);
        // getString throws when the name key is absent, so a nameless variant fails the whole
        // parse, while a missing default only yields null.
        return new Variant(json.getString(KEYS[0]), settings,
                defaults == null ? null : SettingsModel.fromJson(defaults, environment), json);
    }

    /** The variant as the metadata gave it. */
    public JSONObject toJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    public List<SettingsModel> getSettings() {
        // Callers get a read-only view, but the list underneath stays the one passed in.
        return Collections.unmodifiableList(settings);
    }

    public SettingsModel getDefaultSettings() {
        return defaultSettings;
    }
}
