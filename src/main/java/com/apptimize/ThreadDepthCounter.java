/*
 * Keeps a per-thread nesting counter: enter and exit change only the calling thread's count, and
 * depth reads it.
 */
package com.apptimize;

public class ThreadDepthCounter {
    public void enter() {
        ++this.threadDepth.get().count;
    }

    public void exit() {
        --this.threadDepth.get().count;
    }

    public int depth() {
        return this.threadDepth.get().count;
    }

    private ThreadLocal<DepthCounter> threadDepth = new DepthCounterFactory(this);

}
