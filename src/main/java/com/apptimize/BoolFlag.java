/*
 * Wraps a boolean setting value as a Flag, passing an empty string as the Flag's third constructor
 * argument.
 */
package com.apptimize;

/** A boolean value of a format-3 setting. */
public class BoolFlag extends Flag {
    public BoolFlag(String name, boolean value, boolean overridden, SegmentSet segments, RuleSet rules) {
        super(name, value, "", overridden, segments, rules);
    }
}
