/*
 * Static executors created when the class first loads: one background thread, a cached pool, and
 * one scheduled thread that both DEFAULT and scheduler name.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The library's shared executors. Their threads are daemons so that they never keep an app's process alive.
 */
final class Scheduling {
    /**
     * Threads keep the default name and priority; only the daemon flag is changed.
     */
    static final ThreadFactory DAEMONS = runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };

    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(DAEMONS);
    static final ExecutorService executor = Executors.newCachedThreadPool(DAEMONS);
    static final ScheduledExecutorService DEFAULT = Executors.newSingleThreadScheduledExecutor(DAEMONS);
    /**
     * An alias: both fields share the one scheduler thread, so a long task on either delays the
     * other's tasks.
     */
    static final ScheduledExecutorService scheduler = DEFAULT;
}
