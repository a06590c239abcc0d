/*
 * Carries an update's from and to states and its source, and runs a ResultsDispatchTask through
 * SafeRunner that hands them to the Sdk listeners.
 */
package com.apptimize;

class DispatchToProcessesTask extends InstrumentationCounter {

    final Sdk sdk;
    final CachedState from;
    final CachedState to;
    final UpdateSource onOtherProcess;

    DispatchToProcessesTask(Sdk sdk, CachedState from, CachedState to, UpdateSource onOtherProcess) {
        this.sdk = sdk;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        SafeRunner.run(Sdk.TAG, new ResultsDispatchTask(this));
    }
}
