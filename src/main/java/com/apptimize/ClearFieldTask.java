/*
 * Runnable that sets the owning TaskHolder's pending task to null when it runs.
 */
package com.apptimize;

class ClearFieldTask extends InstrumentationCounter {
    final TaskHolder owner;

    ClearFieldTask(final TaskHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized(this) {
            this.owner.pendingTask = null;
        }
    }
}
