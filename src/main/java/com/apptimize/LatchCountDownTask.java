/*
 * Counts down the latch while holding the lock object the queue returns from getSelf, so the
 * count-down cannot interleave with other code holding that lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownTask extends InstrumentationCounter {

    final RequestQueue queue;
    final CountDownLatch latch;

    LatchCountDownTask(RequestQueue queue, CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (RequestQueue.getSelf(queue)) {
            latch.countDown();
        }
    }
}
