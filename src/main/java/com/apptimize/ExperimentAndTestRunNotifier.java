/*
 * Passes an experiment-run listener, a test-run listener, a variant id and a first-run flag to the
 * manager's dispatchRunListeners in one call.
 */
package com.apptimize;

class ExperimentAndTestRunNotifier extends InstrumentationCounter {

    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener experimentListenerCopy;
    final Apptimize.OnTestRunListener testListenerCopy;
    /**
     * Boxed Long, so it may be null; it is passed to the manager unchanged.
     */
    final Long variantId;
    final boolean firstRun;

    ExperimentAndTestRunNotifier(ExperimentManager manager,
                                 Apptimize.OnExperimentRunListener listener,
                                 Apptimize.OnTestRunListener testListener,
                                 Long variantId,
                                 boolean firstRun) {
        this.manager = manager;
        this.experimentListenerCopy = listener;
        this.testListenerCopy = testListener;
        this.variantId = variantId;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // Locks this instance only, not the manager.
        synchronized (this) {
            manager.dispatchRunListeners(experimentListenerCopy, testListenerCopy, variantId, firstRun);
        }
    }

}
