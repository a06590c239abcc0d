/*
 * Runs a DispatchRunnable built from this task through SafeRunner, under the Sdk tag.
 */
package com.apptimize;

class DispatchTask extends InstrumentationCounter {

    final Sdk sdk;

    DispatchTask(Sdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        SafeRunner.run(Sdk.TAG, new DispatchRunnable(this));
    }
}
