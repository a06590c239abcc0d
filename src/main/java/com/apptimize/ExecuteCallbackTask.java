/*
 * Calls flush() on its FlushScheduler when run, so a flush can be handed around as a task.
 */
package com.apptimize;

class ExecuteCallbackTask extends InstrumentationCounter {
    final FlushScheduler flusher;

    ExecuteCallbackTask(FlushScheduler flusher) {
        this.flusher = flusher;
    }

    @Override
    public void run() {
        this.flusher.flush();
    }
}
