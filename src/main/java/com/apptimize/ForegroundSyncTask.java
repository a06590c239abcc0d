package com.apptimize;

class ForegroundSyncTask extends InstrumentationCounter {

    final RequestQueue queue;

    ForegroundSyncTask(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        RequestQueue._access$100(queue);
        RequestQueue._access$800(queue);
    }
}
