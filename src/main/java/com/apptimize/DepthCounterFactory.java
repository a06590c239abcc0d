/*
 * A ThreadLocal whose initialValue creates a new DepthCounter the first time each thread calls
 * get, so no two threads ever share a count.
 */
package com.apptimize;

/**
 * Gives each thread its own DepthCounter, starting at 0.
 */
class DepthCounterFactory extends ThreadLocal<DepthCounter> {
    final ThreadDepthCounter owner;

    DepthCounterFactory(ThreadDepthCounter owner) {
        this.owner = owner;
    }

    @Override
    protected DepthCounter initialValue() {
        return new DepthCounter();
    }
}
