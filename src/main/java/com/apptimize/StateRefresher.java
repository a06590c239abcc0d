/*
 * Serialises refreshes of one ConfigStore by locking this object. refresh runs a
 * ConditionalRefreshTask inline on the caller's thread. refreshLater schedules a DeferredRefresh
 * only while pendingRefresh is null.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;

/**
 * Runs the store's refresh (one at a time), now or after a delay.
 */
class StateRefresher {
    final ConfigStore store;
    final ClientConfig env;
    ScheduledFuture<?> pendingRefresh;

    StateRefresher(ConfigStore store, ClientConfig env) {
        this.store = store;
        this.env = env;
    }

    synchronized void refresh() {
        new ConditionalRefreshTask(env, store).run();
    }

    synchronized void refreshLater(long delayMs) {
        if (pendingRefresh == null) {
            new DeferredRefresh(this).schedule(delayMs);
        }
    }
}
