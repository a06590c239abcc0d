/*
 * Takes key and value from the entry, with no type, never marked overridden, plus the item's
 * segments and rules.
 */
package com.apptimize;

/** One named value of an item of a format-3 list setting. */
public class ListItemFlag extends Flag {
    public ListItemFlag(ListEntry entry, SegmentSet segments, RuleSet rules) {
        super(entry.key, entry.value, null, false, segments, rules);
    }
}
