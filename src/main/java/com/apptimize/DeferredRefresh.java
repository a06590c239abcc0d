/*
 * Schedules a ResetAndRefreshTask on the shared scheduler after the given delay in milliseconds,
 * and stores the returned handle in the parent StateRefresher's pendingRefresh.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

/**
 * A refresh scheduled for later; the refresher holds it as pending until it runs.
 */
class DeferredRefresh {
    final StateRefresher parent;

    DeferredRefresh(StateRefresher parent) {
        this.parent = parent;
    }

    void schedule(long delayMs) {
        parent.pendingRefresh = Scheduling.scheduler.schedule(new ResetAndRefreshTask(this), delayMs, TimeUnit.MILLISECONDS);
    }
}
