/*
 * The int is boxed as the Flags value, and the type string is fixed by the constructor.
 */
package com.apptimize;

/** A int value of a format-3 setting. */
public class IntFlag extends Flag {
    public IntFlag(String name, int value, boolean overridden, SegmentSet segments, RuleSet rules) {
        super(name, value, "", overridden, segments, rules);
    }
}
