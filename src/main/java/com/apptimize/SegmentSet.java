/*
 * Reads its conditions from one JSON key through ConditionSet, and offers a shared DEFAULT holding
 * no conditions.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A node's primary targeting: all of its conditions must match for the node to apply. */
public class SegmentSet extends ConditionSet {
    private static final String KEY = "";

    /**
     * Its list is empty and unmodifiable, so a node using DEFAULT has no condition that could fail
     * and all users can share it.
     */
    public static final SegmentSet DEFAULT = new SegmentSet(Collections.<Condition>emptyList());

    SegmentSet(List<Condition> targets) {
        super(targets);
    }

    public static SegmentSet fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        return new SegmentSet(read(json, KEY, environment));
    }

    @Override
    protected String key() {
        return KEY;
    }
}
