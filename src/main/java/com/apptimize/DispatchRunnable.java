/*
 * Calls onUpdate on each SdkListener, passing the current snapshot as both the old and the new
 * state and tagging the update UpdateSource.CACHE.
 */
package com.apptimize;

/** The guarded half of DispatchTask: tells the listeners that the state was reset (from no state to none). */
class DispatchRunnable extends InstrumentationCounter {
    final DispatchTask task;

    DispatchRunnable(DispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Event.flag is read once before the loop; when it is true, only the first listener is
        // notified.
        boolean flag = Event.flag;
        for (SdkListener listener : task.sdk.listeners) {
            listener.onUpdate(task.sdk.getSnapshot(), task.sdk.getSnapshot(), UpdateSource.CACHE);
            if (flag) break;
        }
    }
}
