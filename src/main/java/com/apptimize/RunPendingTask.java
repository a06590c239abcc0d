/*
 * Calls runPending() on its PendingRunner when run, so pending work can be triggered as a task.
 */
package com.apptimize;

class RunPendingTask extends InstrumentationCounter {
    final PendingRunner runner;

    RunPendingTask(PendingRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        this.runner.runPending();
    }
}
