package com.apptimize;

class DispatchTask extends SdkRunnable {

    final Sdk sdk;

    DispatchTask(Sdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        TaskRunner.execute(Sdk.executor, new DispatchRunnable(this));
    }
}
