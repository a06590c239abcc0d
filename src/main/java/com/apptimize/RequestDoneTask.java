/*
 * Completes every callback of one image load request.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs on the UI thread once every image of a load request is in: completes the request's callbacks.
 */
class RequestDoneTask extends InstrumentationCounter {
    final ImageLoader loader;
    final int requestId;

    RequestDoneTask(final ImageLoader loader, final int requestId) {
        this.loader = loader;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // remove both fetches the list and drops it, so a second run for the same id finds null
        // and does nothing; the callbacks fire at most once.
        final List<CompletionCallback> callbacks = loader.callbacksByRequest.remove(requestId);
        if (callbacks == null) {
            return;
        }
        // Every callback gets onSuccess, in list order.
        for (CompletionCallback callback : callbacks) {
            callback.onSuccess();
        }
    }
}
