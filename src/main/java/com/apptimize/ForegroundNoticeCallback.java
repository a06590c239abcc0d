/*
 * Both outcomes notify in the same way, so listeners hear of the foreground even when the start-up
 * flush fails; willRefreshMetadata is passed through unchanged.
 */
package com.apptimize;

/** After the start-up flush, tells the metadata listeners that the app came to the foreground. */
class ForegroundNoticeCallback extends CompletionCallback {
    final ExperimentManager manager;
    final boolean willRefreshMetadata;

    ForegroundNoticeCallback(ExperimentManager manager, boolean willRefreshMetadata) {
        this.manager = manager;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void onSuccess() {
        manager.notifyForegrounded(willRefreshMetadata);
    }

    @Override
    public void onFailure() {
        manager.notifyForegrounded(willRefreshMetadata);
    }
}
