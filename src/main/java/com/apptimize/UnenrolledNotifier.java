/*
 * run only forwards the captured test info and reason to the listener given at construction; a
 * listener set elsewhere later is not called, since the field keeps the original reference.
 */
package com.apptimize;

/** Tells the app's enrollment listener that the user left a test (run on the main thread). */
class UnenrolledNotifier extends InstrumentationCounter {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listenerCopy;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrolledNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
            ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listenerCopy = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listenerCopy.onUnenrolledInTest(testInfo, reason);
    }
}
