/*
 * Runnable that calls the stored completion callback's onSuccess when it runs.
 */
package com.apptimize;

class InvokeFirstTask extends InstrumentationCounter {
    final CompletionCallback callback;

    InvokeFirstTask(final CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onSuccess();
    }
}
