/*
 * Relays each outcome unchanged to the wrapped callback, so it completes exactly as the inner
 * callback would.
 */
package com.apptimize;

/** After stored metadata of an older format was reloaded from the cache: the callback completes. */
final class ReloadCallback extends CompletionCallback {
    final Sdk sdk;
    final CompletionCallback callback;

    ReloadCallback(Sdk sdk, CompletionCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }

    @Override
    public void onFailure() {
        callback.onFailure();
    }
}
