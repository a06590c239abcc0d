/*
 * Reads its conditions from one key of a JSON object through the ConditionSet base; DEFAULT is a
 * shared set holding none.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A node's secondary targeting (reported, not enforced). */
public class RuleSet extends ConditionSet {
    private static final String KEY = "";

    /**
     * Built on an unmodifiable empty list, so all users can share this one instance.
     */
    public static final RuleSet DEFAULT = new RuleSet(Collections.<Condition>emptyList());

    RuleSet(List<Condition> targets) {
        super(targets);
    }

    public static RuleSet fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        return new RuleSet(read(json, KEY, environment));
    }

    @Override
    protected String key() {
        return KEY;
    }
}
