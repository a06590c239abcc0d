/*
 * Makes sure the queue has a handler, then turns the queue's deferring mode on.
 */
package com.apptimize;

class EnableTask extends InstrumentationCounter {

    final RequestQueue queue;

    EnableTask(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        RequestQueue.ensureHandler(queue);
        RequestQueue.setDeferring(queue, true);
    }

}
