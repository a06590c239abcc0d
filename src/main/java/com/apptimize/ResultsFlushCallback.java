/*
 * Wraps a CompletionCallback: on success the manager first takes up the flushed previous results,
 * then the wrapped callback runs; a failure passes straight through.
 */
package com.apptimize;

/** After a flush, lets the manager take up the new state, then completes the wrapped callback. */
class ResultsFlushCallback extends CompletionCallback {
    final ExperimentManager manager;
    final PreviousResults previousResults;
    final CompletionCallback callback;

    ResultsFlushCallback(ExperimentManager manager, PreviousResults previousResults, CompletionCallback callback) {
        this.manager = manager;
        this.previousResults = previousResults;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // The manager is updated before the caller hears of success, so the caller already sees
        // the new state.
        ExperimentManager.onResultsFlushed(manager, previousResults);
        callback.onSuccess();
    }

    @Override
    public void onFailure() {
        callback.onFailure();
    }
}
