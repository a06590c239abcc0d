/*
 * Serves as the body of a TaskRunner's worker thread. It records the current thread and its id on
 * the runner, releases the latch, then enters the runner's loop on this thread.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends InstrumentationCounter {
    final CountDownLatch threadConditionLatch;
    final TaskRunner runner;

    ThreadStartTask(TaskRunner runner, CountDownLatch threadConditionLatch) {
        this.runner = runner;
        this.threadConditionLatch = threadConditionLatch;
    }

    @Override
    public void run() {
        this.runner.thread = Thread.currentThread();
        this.runner.threadId = this.runner.thread.getId();
        // countDown follows both assignments, so code awaiting the latch can read thread and
        // threadId.
        this.threadConditionLatch.countDown();
        this.runner.runLoop();
    }
}
