/*
 * A leaf in the item tree with a name and one list of conditions, read from and written back to
 * JSON under two keys. accept passes the node to the visitor's SourceNode overload, and
 * getChildren is always empty.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A feature flag the sampler sets: on when all of its conditions match in the context. */
public class SourceNode implements ItemContainer {
    /**
     * Index 0 holds the name and index 1 the conditions; fromJson and toJson must use the same
     * order.
     */
    private static final String[] KEYS = {"", ""};

    private final String name;
    private final List<Condition> conditions;

    public SourceNode(String name, List<Condition> conditions) {
        this.name = name;
        this.conditions = conditions;
    }

    public static SourceNode fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        // optString with a null fallback leaves the name null when the key is absent.
        return new SourceNode(json.optString(KEYS[0], null), ConditionSet.read(json, KEYS[1], environment));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so a null name is written as an absent
        // key and reads back as null.
        json.put(KEYS[0], name);
        json.put(KEYS[1], Condition.toJsonArray(conditions));
        return json;
    }

    public String getName() {
        return name;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ItemContainer> getChildren() {
        return Collections.emptyList();
    }
}
