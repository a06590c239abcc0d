/*
 * Runnable that reports failure by calling the stored completion callback's onFailure when it
 * runs.
 */
package com.apptimize;

class InvokeFailureTask extends InstrumentationCounter {
    final CompletionCallback callback;

    InvokeFailureTask(final CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onFailure();
    }
}
