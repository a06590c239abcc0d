/*
 * A Flag subtype that passes its double value, overridden state, segments and rules straight to
 * the Flag constructor.
 */
package com.apptimize;

/** A double value of a format-3 setting. */
public class DoubleFlag extends Flag {
    public DoubleFlag(String name, double value, boolean overridden, SegmentSet segments, RuleSet rules) {
        super(name, value, "", overridden, segments, rules);
    }
}
