/*
 * Each get builds a new pool with processors + 1 threads, e.g. 5 on four cores; the unbounded
 * queue keeps it at that size, and idle threads exit after 60 seconds.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolSupplier extends ValueSupplier<ThreadPoolExecutor> {
    @Override
    public ThreadPoolExecutor get() {
        int cpuCoeff = Runtime.getRuntime().availableProcessors();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(cpuCoeff + 1, cpuCoeff + 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
