/*
 * Turns each test that the diff reports as enrolled or unenrolled into the matching
 * ExperimentManager post call.
 */
package com.apptimize;

/** Receives the tests that a change of state enrolls or unenrolls, and has the manager tell the app. */
class EnrollmentDiffCallback {
    final ExperimentManager manager;

    EnrollmentDiffCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    void enrolled(ActionItem test) {
        ExperimentManager.postEnrolled(manager, test);
    }

    void unenrolled(ActionItem test) {
        // Unenrollments found by the diff are always reported with the reason OTHER.
        ExperimentManager.postUnenrolled(manager, test, Apptimize.UnenrollmentReason.OTHER);
    }
}
