package com.apptimize;

class NewResultsTask extends SdkRunnable {

    final Sdk sdk;
    final PreviousResults newResultsV3;

    NewResultsTask(Sdk sdk, PreviousResults newResultsV3) {
        this.sdk = sdk;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        TaskRunner.execute(Sdk.executor, new ResultsNotifyTask(this));
    }
}
