package com.apptimize;

class RunPendingTask extends InstrumentationCounter {
    final PendingRunner runner;

    RunPendingTask(PendingRunner paramPendingRunner) {
        this.runner = paramPendingRunner;
    }

    @Override
    public void run() {
        this.runner.runPending();
    }
}
