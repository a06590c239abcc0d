/*
 * Keeps, per thread, a stack of running tasks. The begin methods push onto it, endTask removes the
 * most recent entry, and currentTask looks at that entry without removing it.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps, per thread, the library tasks that are running, innermost first.
 */
class SessionTracker {
    /**
     * initialValue gives each thread its own empty deque on its first get.
     */
    private final ThreadLocal<Deque<Object>> running = new ThreadLocal<Deque<Object>>() {
        @Override
        protected Deque<Object> initialValue() {
            return new ArrayDeque<Object>();
        }
    };

    void beginTask(Runnable task) {
        running.get().push(task);
    }

    void beginActivityTask(ActivityTask task) {
        running.get().push(task);
    }

    void endTask() {
        // poll returns null on an empty deque instead of throwing, so an endTask with no matching
        // begin does nothing.
        running.get().poll();
    }

    Object currentTask() {
        return running.get().peek();
    }
}
