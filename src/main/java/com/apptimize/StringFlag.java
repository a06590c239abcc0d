/*
 * Wraps a named String setting value with its override flag, segments and rules as a Flag.
 */
package com.apptimize;

/** A String value of a format-3 setting. */
public class StringFlag extends Flag {
    public StringFlag(String name, String value, boolean overridden, SegmentSet segments, RuleSet rules) {
        super(name, value, "", overridden, segments, rules);
    }
}
