package com.apptimize;

class StartTask extends SdkRunnable {

    final ExperimentManager manager;

    StartTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        TaskRunner.execute(ExperimentManager.TAG, new StartRunnable(this));
    }
}
