/*
 * Makes sure the queue has a handler, then has the queue load its state.
 */
package com.apptimize;

class ForegroundSyncTask extends InstrumentationCounter {

    final RequestQueue queue;

    ForegroundSyncTask(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        RequestQueue.ensureHandler(queue);
        RequestQueue.loadState(queue);
    }
}
