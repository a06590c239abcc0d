/*
 * Runs a StartRunnable built from this task through SafeRunner, under the ExperimentManager tag.
 */
package com.apptimize;

class StartTask extends InstrumentationCounter {

    final ExperimentManager manager;

    StartTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        SafeRunner.run(ExperimentManager.TAG, new StartRunnable(this));
    }
}
