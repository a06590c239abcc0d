package com.apptimize;

class DispatchToProcessesTask extends InstrumentationCounter {

    final Sdk sdk;
    final SdkState from;
    final SdkState to;
    final OtherProcessHandler onOtherProcess;

    DispatchToProcessesTask(Sdk sdk, SdkState from, SdkState to, OtherProcessHandler onOtherProcess) {
        this.sdk = sdk;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        SafeRunner.run(Sdk.executor, new ResultsDispatchTask(this));
    }
}
