/*
 * Marks the owning deferred task as started while holding its lock, then runs the wrapped task
 * after the lock is released.
 */
package com.apptimize;

class FlagAndRunTask extends InstrumentationCounter {
    final DeferredTask owner;

    FlagAndRunTask(final DeferredTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized(this.owner.lock) {
            this.owner.started = true;
        }

        this.owner.task.run();
    }
}
