/*
 * Pairs a Flags key, value and type with an overridden mark, segments and rules, and presents
 * itself as a Bucket whose only value is its own key and value.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A named value with its targeting, as a format-3 setting gives it; it is also the value a state holds for it. */
public class Flag extends Flags implements Bucket {
    private final boolean overridden;
    private final SegmentSet segments;
    private final RuleSet rules;

    public Flag(String key, Object value, String type, boolean overridden, SegmentSet segments, RuleSet rules) {
        super(key, value, type);
        this.overridden = overridden;
        this.segments = segments;
        this.rules = rules;
    }

    public boolean isOverridden() {
        return overridden;
    }

    /**
     * Builds a new one-entry map on every call and wraps it read-only, so a caller cannot change
     * it; a null key or value is kept, since HashMap accepts both.
     */
    @Override
    public Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(getKey(), getValue());
        return Collections.unmodifiableMap(values);
    }
}
