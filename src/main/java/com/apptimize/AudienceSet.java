/*
 * An immutable list of inclusive integer ranges, read from and written to a JSON array with one
 * element per range, in order. contains checks a bucket against each range in turn, and an empty
 * list matches every bucket, null included.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** The buckets a targeting payload takes: a list of ranges; an empty list takes every bucket. */
public class AudienceSet {
    private final List<IntRange> entries;

    AudienceSet(List<IntRange> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<IntRange>(entries));
    }

    public static AudienceSet createDefault() {
        return new AudienceSet(Collections.<IntRange>emptyList());
    }

    public static AudienceSet fromJson(JSONArray json) {
        List<IntRange> entries = new ArrayList<IntRange>();
        for (int i = 0; i < json.length(); i++) {
            entries.add(IntRange.fromJson(json.optJSONArray(i)));
        }
        return new AudienceSet(entries);
    }

    public Collection<IntRange> getEntries() {
        return entries;
    }

    /** True if the bucket lies in one of the ranges (bounds included), or if there are none. */
    public boolean contains(Integer bucket) {
        if (entries.isEmpty()) {
            return true;
        }
        // A null bucket fails only when at least one range exists.
        if (bucket == null) {
            return false;
        }
        for (IntRange range : entries) {
            // Bounds are inclusive: with ranges 0 to 49 and 80 to 99, bucket 49 matches, bucket 50
            // does not, and bucket 80 does.
            if (range.getMin() <= bucket && bucket <= range.getMax()) {
                return true;
            }
        }
        return false;
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (IntRange range : entries) {
            array.put(range.toJson());
        }
        return array;
    }
}
