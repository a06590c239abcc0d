/*
 * Sends the Sdk listeners the Sdk's isCurrent value and the new results; isCurrent is evaluated
 * again for each listener.
 */
package com.apptimize;

class ResultsNotifyTask extends InstrumentationCounter {

    final NewResultsTask task;

    ResultsNotifyTask(NewResultsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        boolean flag = Event.flag;
        for (SdkListener listener : task.sdk.listeners) {
            listener.onResults(task.sdk.isCurrent(), task.newResultsV3);
            if (flag) break;
        }
    }
}
