/*
 * Calls the refresher's refresh on whatever thread runs this task.
 */
package com.apptimize;

class RefreshTask extends InstrumentationCounter {

    final StateRefresher refresher;

    RefreshTask(StateRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.refresh();
    }
}
