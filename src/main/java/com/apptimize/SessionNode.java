/*
 * A leaf in the item tree that holds a list of required conditions, a list of optional conditions
 * and one flag. fromJson reads them under three keys and toJson writes them back under the same
 * keys. accept passes the node to the visitor's SessionNode overload. getChildren is always empty,
 * so a traversal goes no deeper.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A branch: its flag applies when a required condition matches, or all optional ones do outside graduation. */
public class SessionNode implements ItemContainer {
    /**
     * Index 0 holds the required conditions, 1 the optional ones and 2 the flag. fromJson and
     * toJson both index this array, so the two stay in step only while the order is kept.
     */
    private static final String[] KEYS = {"", "", ""};

    private final List<Condition> requiredConditions;
    private final List<Condition> optionalConditions;
    private final Flags flag;

    public SessionNode(List<Condition> requiredConditions, List<Condition> optionalConditions, Flags flag) {
        this.requiredConditions = requiredConditions;
        this.optionalConditions = optionalConditions;
        this.flag = flag;
    }

    /**
     * getJSONObject throws JSONException when the flag key is missing or is not an object, so a
     * node cannot be built without a flag.
     */
    public static SessionNode fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        return new SessionNode(ConditionSet.read(json, KEYS[0], environment),
                ConditionSet.read(json, KEYS[1], environment), Flags.fromJson(json.getJSONObject(KEYS[2])));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], Condition.toJsonArray(requiredConditions));
        json.put(KEYS[1], Condition.toJsonArray(optionalConditions));
        json.put(KEYS[2], flag.toJson());
        return json;
    }

    public List<Condition> getRequiredConditions() {
        return requiredConditions;
    }

    public List<Condition> getOptionalConditions() {
        return optionalConditions;
    }

    public Flags getFlag() {
        return flag;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ItemContainer> getChildren() {
        // The list is shared and immutable, so callers must not try to add children to it.
        return Collections.emptyList();
    }
}
