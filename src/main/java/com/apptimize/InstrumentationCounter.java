/*
 * Every task in the library extends it, so each is a plain Runnable whose run() holds its whole
 * job.
 */
package com.apptimize;

/**
 * Base of the library's runnables. The static counters are flow flags that are only read and stay 0.
 */
abstract class InstrumentationCounter implements Runnable {
    static int count;
    static int value;
    static int counter;

    @Override
    public abstract void run();
}
