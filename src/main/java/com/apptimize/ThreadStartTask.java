package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends InstrumentationCounter {
    final CountDownLatch threadConditionLatch;
    final TaskRunner runner;

    ThreadStartTask(TaskRunner paramTaskRunner, CountDownLatch paramCountDownLatch) {
        this.runner = paramTaskRunner;
        this.threadConditionLatch = paramCountDownLatch;
    }

    @Override
    public void run() {
        this.runner.thread = Thread.currentThread();
        this.runner.threadId = this.runner.thread.getId();
        this.threadConditionLatch.countDown();
        this.runner.runLoop();
    }
}
