/*
 * Passes an unenrollment listener, the variant and the reason to the manager's
 * notifyUnenrolledListener, which performs the notification.
 */
package com.apptimize;

class TestUnenrolledNotifier extends InstrumentationCounter {

    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listenerCopy;
    final ActionItem variant;
    final Apptimize.UnenrollmentReason reason;

    TestUnenrolledNotifier(ExperimentManager manager,
                                  Apptimize.OnTestEnrollmentChangedListener listener,
                                  ActionItem variant,
                                  Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listenerCopy = listener;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        // Synchronizes on this task instance, so it excludes only other code locking the same task
        // object.
        synchronized (this) {
            manager.notifyUnenrolledListener(listenerCopy, variant, reason);
        }
    }
}
