/*
 * A blocking task that parks RequestQueue's session thread until another party releases the shared
 * latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Holds RequestQueue's session thread from beginFlush() until endFlush() counts the latch down. */
class FlushTask extends InstrumentationCounter {
    final RequestQueue queue;
    final CountDownLatch latch;

    FlushTask(RequestQueue queue, CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
    }

    @Override
    public void run() {
        // The handler is ensured first, so it exists before the thread blocks.
        RequestQueue.ensureHandler(queue);
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner still sees it; the wait ends early
            // and the session thread is released.
            Thread.currentThread().interrupt();
        }
    }
}
