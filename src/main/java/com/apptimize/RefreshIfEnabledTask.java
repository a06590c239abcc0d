/*
 * Asks the controller's refresh task to refresh, but only when the scheduler from the config
 * reports itself enabled.
 */
package com.apptimize;

class RefreshIfEnabledTask extends InstrumentationCounter {
    final ClientConfig env;
    final RefreshController controller;

    RefreshIfEnabledTask(RefreshController controller, ClientConfig config) {
        this.controller = controller;
        this.env = config;
    }

    @Override
    public void run() {
        ExperimentRegistry scheduler = this.env.getScheduler();
        if (!scheduler.isEnabled()) {
            return;
        }
        // When the controller has no refreshTask, this run does nothing.
        if (this.controller.refreshTask != null) {
            this.controller.refreshTask.refresh();
        }
    }
}
