/*
 * Holds new results and runs, through SafeRunner, a ResultsNotifyTask that hands them to the Sdk
 * listeners.
 */
package com.apptimize;

class NewResultsTask extends InstrumentationCounter {

    final Sdk sdk;
    final PreviousResults newResultsV3;

    NewResultsTask(Sdk sdk, PreviousResults newResultsV3) {
        this.sdk = sdk;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        SafeRunner.run(Sdk.TAG, new ResultsNotifyTask(this));
    }
}
