/*
 * Calls onUpdate with the parent task's from, to and source on the Sdk listeners; when Event.flag
 * is set at the start, only the first listener is called.
 */
package com.apptimize;

class ResultsDispatchTask extends InstrumentationCounter {

    final DispatchToProcessesTask task;

    ResultsDispatchTask(DispatchToProcessesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        boolean flag = Event.flag;
        for (SdkListener listener : task.sdk.listeners) {
            listener.onUpdate(task.from, task.to, task.onOtherProcess);
            if (flag) break;
        }
    }
}
