/*
 * Hands an enrollment listener and a variant to the manager's notifyEnrolledListener, which does
 * the actual notification.
 */
package com.apptimize;

class EnrollmentNotifier extends InstrumentationCounter {

    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listenerCopy;
    final ActionItem variant;

    EnrollmentNotifier(ExperimentManager manager,
                              Apptimize.OnTestEnrollmentChangedListener listener,
                              ActionItem variant) {
        this.manager = manager;
        this.listenerCopy = listener;
        this.variant = variant;
    }

    @Override
    public void run() {
        // Locks this task object itself, so it only excludes other code synchronizing on this same
        // instance.
        synchronized (this) {
            manager.notifyEnrolledListener(listenerCopy, variant);
        }
    }
}
