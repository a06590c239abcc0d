/*
 * Tells one test-run listener about the test, mapping the boolean first-run flag to the
 * IsFirstTestRun enum.
 */
package com.apptimize;

class TestRunNotifier extends InstrumentationCounter {

    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(ExperimentManager manager,
                            Apptimize.OnTestRunListener listener,
                            ApptimizeTestInfo testInfo, boolean firstRun) {
        this.manager = manager;
        this.listenerCopy = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // true maps to YES and false to NO; no manager call and no lock are involved.
        listenerCopy.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }

}
