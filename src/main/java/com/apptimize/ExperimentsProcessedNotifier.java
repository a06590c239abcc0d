/*
 * Hands a list of processed-listeners to the manager's notifyProcessedListeners, holding this
 * task's own lock during the call.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedNotifier extends InstrumentationCounter {

    final ExperimentManager manager;
    final List listenersCopy;

    ExperimentsProcessedNotifier(ExperimentManager manager, List listenersCopy) {
        this.manager = manager;
        this.listenersCopy = listenersCopy;
    }

    @Override
    public void run() {
        synchronized (this) {
            manager.notifyProcessedListeners(listenersCopy);
        }
    }

}
