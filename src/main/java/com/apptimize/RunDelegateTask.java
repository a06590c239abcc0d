/*
 * Runs the runnable held by the owning WrapRunnableTask directly on the current thread.
 */
package com.apptimize;

class RunDelegateTask extends InstrumentationCounter {
    final WrapRunnableTask owner;

    RunDelegateTask(final WrapRunnableTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.runnable.run();
    }
}
