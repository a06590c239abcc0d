package com.apptimize;

class EnableTask extends InstrumentationCounter {

    final RequestQueue queue;

    EnableTask(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        RequestQueue._access$100(queue);
        RequestQueue._access$1402(queue, true);
    }

}
