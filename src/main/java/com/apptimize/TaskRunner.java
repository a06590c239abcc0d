/*
 * A lazily made singleton owns one blocking queue drained by a single daemon thread; post
 * enqueues, and runAndWait enqueues a wrapper, then blocks on a latch until that wrapper has run.
 * The constructor waits until the latch handed to ThreadStartTask is counted down, so get returns
 * a runner only after that task has signalled.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread of the public API: the app's calls hop onto it, so that they run one after another, in order.
 * post hands work over and returns; runAndWait returns once the work has run (at once when already on the thread).
 */
final class TaskRunner {
    static final String TAG = TaskRunner.class.getSimpleName();
    private static TaskRunner shared;

    /**
     * Volatile because runAndWait reads threadId from callers' threads.
     */
    volatile Thread thread;
    volatile long threadId;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    private TaskRunner() {
        CountDownLatch started = new CountDownLatch(1);
        Thread starter = new Thread(new ThreadStartTask(this, started));
        starter.setDaemon(true);
        starter.start();
        awaitUninterruptibly(started);
    }

    /**
     * Synchronized so that concurrent first calls make just one runner and one thread.
     */
    private static synchronized TaskRunner get() {
        if (shared == null) {
            shared = new TaskRunner();
        }
        return shared;
    }

    void runLoop() {
        while (true) {
            try {
                // Only an interrupt while blocked in take returns from the loop.
                SafeRunner.run(TAG, queue.take());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void post(Runnable work) {
        get().queue.add(work);
    }

    static void runAndWait(final Runnable work) {
        TaskRunner runner = get();
        // A call from the thread whose id is threadId runs the work directly, because queuing it
        // and waiting would block the very thread that drains the queue.
        if (Thread.currentThread().getId() == runner.threadId) {
            SafeRunner.run(TAG, work);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        runner.queue.add(new Runnable() {
            @Override
            public void run() {
                // The finally counts the latch down even when the work throws, so the waiting
                // caller is always released.
                try {
                    work.run();
                } finally {
                    done.countDown();
                }
            }
        });
        awaitUninterruptibly(done);
    }

    /**
     * Keeps waiting through interrupts, then sets the interrupt flag again so the caller still
     * sees that one happened.
     */
    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
