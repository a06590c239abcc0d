/*
 * Wraps an InstrumentationCounter so that SafeRunner runs it under AppUtils.TAG, which keeps a
 * failure from escaping run().
 */
package com.apptimize;

/** Runs a task that AppUtils.postTask hands to the main thread, so that its failure is logged, not thrown. */
class CounterTask implements Runnable {
    final InstrumentationCounter counter;

    CounterTask(InstrumentationCounter counter) {
        this.counter = counter;
    }

    @Override
    public void run() {
        SafeRunner.run(AppUtils.TAG, counter);
    }
}
