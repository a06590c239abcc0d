package com.apptimize;

class RefreshIfEnabledTask extends InstrumentationCounter {
    final LifecycleController env;
    final RefreshController controller;

    RefreshIfEnabledTask(RefreshController paramRefreshController, LifecycleController paramLifecycleController) {
        this.controller = paramRefreshController;
        this.env = paramLifecycleController;
    }

    @Override
    public void run() {
        Scheduler scheduler = this.env.getScheduler();
        if (!scheduler.isActive()) {
            return;
        }
        if (this.controller.refreshTask != null) {
            this.controller.refreshTask.refresh();
        }
    }
}
