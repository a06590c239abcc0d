/*
 * Runnable wrapper whose only work is to call the manager's flushEvents on whatever thread runs
 * it.
 */
package com.apptimize;

/** Run when the device attributes change: the manager evaluates its tests again. */
class RegistryListener extends InstrumentationCounter {
    final ExperimentManager manager;

    RegistryListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.flushEvents();
    }
}
