/*
 * Holds the list of flag values of one experiment action and moves it to and from JSON under a
 * single key. fromJson reads the array through Flags.fromJson, and toJson writes it back through
 * Flags.toJsonArray. In a visitor walk it is a leaf.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An action of an experiment: the values it sets. Also hosts two flow flags that stay 0. */
public class BuildFlags implements ItemContainer {
    public static int value;
    public static int controlFlag;

    private static final String[] KEYS = {""};

    private final List<Flags> values;

    public BuildFlags(List<Flags> values) {
        this.values = values;
    }

    public static BuildFlags fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        JSONArray array = json.optJSONArray(KEYS[0]);
        // A missing key, or one that is not an array, gives an empty list instead of an exception.
        return new BuildFlags(array == null ? Collections.<Flags>emptyList() : Flags.fromJson(array));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], Flags.toJsonArray(values));
        return json;
    }

    public List<Flags> getFlagValues() {
        return values;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The result is whatever the visitor returns for this action.
        return visitor.visit(this);
    }

    @Override
    public List<ItemContainer> getChildren() {
        // As a leaf, it gives a visitor walk nothing to descend into.
        return Collections.emptyList();
    }
}
