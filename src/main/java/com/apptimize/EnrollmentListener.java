package com.apptimize;

/**
 * A listener interface for enrollment notifications.
 */
public interface EnrollmentListener {
    /**
     * Called on enrollment.
     */
    void onEnrolled(final Enrollment enrollment);

    /**
     * Called on unenrollment, with the reason for it.
     */
    void onUnenrolled(final Enrollment enrollment, final Apptimize.UnenrollmentReason reason);
}
