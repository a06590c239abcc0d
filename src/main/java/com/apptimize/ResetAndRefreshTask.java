/*
 * Runnable that first clears the pending refresh reference on its owner's parent, then calls that
 * parent's refresh.
 */
package com.apptimize;

class ResetAndRefreshTask extends InstrumentationCounter {
    final DeferredRefresh owner;

    ResetAndRefreshTask(final DeferredRefresh owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized(this) {
            this.owner.parent.pendingRefresh = null;
            this.owner.parent.refresh();
        }
    }
}
