/*
 * Pairs an Enrollment with its StatsModel; both are set once in the constructor.
 */
package com.apptimize;

/** A format-3 bundle's enrollment with its statistics. */
public class EnrollmentEntry {
    final Enrollment enrollment;
    final StatsModel stats;

    EnrollmentEntry(Enrollment enrollment, StatsModel stats) {
        this.enrollment = enrollment;
        this.stats = stats;
    }
}
