/*
 * On run, asks the manager held by the given StartTask to upload its results.
 */
package com.apptimize;

/** The guarded half of StartTask: uploads the results once they are processed. */
class StartRunnable extends InstrumentationCounter {
    final StartTask task;

    StartRunnable(StartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.uploadResults();
    }
}
