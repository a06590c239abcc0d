/*
 * Submits a RefreshIfEnabledTask to Scheduling.executor each time the app comes to the foreground,
 * so the check and the refresh run there rather than on the caller's thread.
 */
package com.apptimize;

/**
 * Refreshes the metadata when the app comes to the foreground, if this process is the active one.
 */
class RefreshController {
    final StateRefresher refreshTask;
    final ClientConfig env;

    RefreshController(StateRefresher refreshTask, ClientConfig env) {
        this.refreshTask = refreshTask;
        this.env = env;
    }

    void onForeground() {
        Scheduling.executor.submit(new RefreshIfEnabledTask(this, env));
    }
}
