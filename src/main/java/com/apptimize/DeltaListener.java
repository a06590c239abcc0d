/*
 * Forwards each delta it receives straight to ExperimentManager.applyRefreshDelta, together with
 * the manager it was built with.
 */
package com.apptimize;

/** Hands the manager the changes of another process's count of pending refreshes. */
class DeltaListener {
    final ExperimentManager manager;

    DeltaListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onDelta(Integer delta) {
        ExperimentManager.applyRefreshDelta(manager, delta);
    }
}
