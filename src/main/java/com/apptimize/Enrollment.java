/*
 * Records one test enrollment. Every field is set once in the constructor, and only the name, the
 * session id and the value list have getters. The values list is stored and returned as the same
 * object, so its contents stay shared with the caller that built the enrollment.
 */
package com.apptimize;

import java.util.List;

/** One enrollment of the user in a test, as an EnrollmentListener is told of it. */
public class Enrollment {
    private final SegmentSet segments;
    private final RuleSet rules;
    private final long version;
    private final Long testId;
    private final String name;
    private final String variantName;
    private final String sessionId;
    private final List<Flags> values;
    /**
     * Boxed, so an enrollment can carry no end time at all.
     */
    private final Long endTime;
    private final int cycle;
    private final int phase;

    public Enrollment(SegmentSet segments, RuleSet rules, long version, Long testId, String name, String variantName,
            String sessionId, List<Flags> values, Long endTime, int cycle, int phase) {
        this.segments = segments;
        this.rules = rules;
        this.version = version;
        this.testId = testId;
        this.name = name;
        this.variantName = variantName;
        this.sessionId = sessionId;
        this.values = values;
        this.endTime = endTime;
        this.cycle = cycle;
        this.phase = phase;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<Flags> getValues() {
        return values;
    }
}
