/*
 * Holds an immutable copy of a node's target conditions. Subclasses choose the JSON key through
 * key(), read parses that key's array into Conditions, and writeTo puts the conditions back under
 * the same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A list of targeting conditions that a node reads from and writes to its JSON under one key. */
abstract class ConditionSet {
    private final List<Condition> targets;

    ConditionSet(List<Condition> targets) {
        this.targets = Collections.unmodifiableList(new ArrayList<Condition>(targets));
    }

    static List<Condition> read(JSONObject json, String key, ClientConfig environment) throws JSONException {
        List<Condition> targets = new ArrayList<Condition>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects are skipped instead of failing the whole read.
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    targets.add(Condition.fromJson(item, environment));
                }
            }
        }
        return targets;
    }

    protected abstract String key();

    public List<Condition> getTargets() {
        return targets;
    }

    public void writeTo(JSONObject json) {
        // An empty set writes nothing, so the key is left out instead of being written as an empty
        // array.
        if (!targets.isEmpty()) {
            try {
                json.put(key(), Condition.toJsonArray(targets));
            } catch (JSONException e) {
                // The JSONException is rethrown unchecked because writeTo declares no exceptions.
                throw new IllegalStateException(e);
            }
        }
    }
}
