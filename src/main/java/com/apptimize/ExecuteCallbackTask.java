package com.apptimize;

class ExecuteCallbackTask extends InstrumentationCounter {
    final FlushScheduler flusher;

    ExecuteCallbackTask(FlushScheduler paramFlushScheduler) {
        this.flusher = paramFlushScheduler;
    }

    @Override
    public void run() {
        this.flusher.flush();
    }
}
