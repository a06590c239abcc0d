/*
 * The timer's thread only submits the runnable, so the work itself runs on the executor and a slow
 * job does not hold up the timer's other tasks.
 */
package com.apptimize;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * A timer task (TaskFactory.newTask) that hands its runnable to an executor when its timer fires.
 */
class Task extends TimerTask {
    final ExecutorService executor;
    final InstrumentationCounter runnable;

    Task(ExecutorService executor, InstrumentationCounter runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        executor.execute(runnable);
    }
}
