package com.apptimize;

class EnableTask extends InstrumentationCounter {

    final RequestQueue queue;

    EnableTask(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.initIfEnabled();
        queue.setStopped(true);
    }

}
