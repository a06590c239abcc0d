/*
 * Hands InstrumentationCounter tasks to an ExecutorService, wrapping each in a WrapRunnableTask
 * that also receives this submitter; post simply delegates to submit.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Submits tasks to the executor, each wrapped in a WrapRunnableTask.
 */
public class TaskSubmitter {
    static final String TAG = TaskSubmitter.class.getSimpleName();
    private final ExecutorService executor;

    public TaskSubmitter(ExecutorService executor) {
        this.executor = executor;
    }

    public void submit(InstrumentationCounter task) {
        executor.submit(new WrapRunnableTask(this, task));
    }

    public void post(InstrumentationCounter task) {
        submit(task);
    }

}
