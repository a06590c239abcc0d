/*
 * Receives the outcome of a JSON HTTP request and hands it to a ConfigStore. Each callback stores
 * a RequestResult in the shared AtomicReference, calls the store's matching handler and ends with
 * endCallback. The success, cancel and expiry callbacks begin with beginCallback, while the
 * failure callback begins with markFailed. The urlsHash given at construction is passed only to
 * handleSuccess.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class HttpResponseHandler implements HttpResponseListener<JSONObject> {

    HttpResponseHandler(
            final ConfigStore configStore,
            final AtomicReference success,
            final String urlsHash) {
        this.configStore = configStore;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(final JSONObject json, final HttpURLConnection conn) {
        configStore.beginCallback();
        // The result is set before the store runs, so the reference already reads SUCCESS while
        // handleSuccess executes.
        success.set(RequestResult.SUCCESS);
        configStore.handleSuccess(json, conn, urlsHash);
        configStore.endCallback();
    }

    @Override
    public void onFailure(final HttpURLConnection conn) {
        configStore.markFailed();
        success.set(RequestResult.FAILURE);
        configStore.handleFailure(conn);
        configStore.endCallback();
    }

    @Override
    public void onCancelled() {
        configStore.beginCallback();
        success.set(RequestResult.CANCELLED);
        configStore.handleCancel();
        configStore.endCallback();
    }

    @Override
    public void onExpired() {
        configStore.beginCallback();
        success.set(RequestResult.EXPIRED);
        configStore.handleExpired();
        configStore.endCallback();
    }

    final ConfigStore configStore;
    /**
     * A raw AtomicReference supplied by the creator, who can read from it the last RequestResult
     * set by these callbacks.
     */
    final AtomicReference success;
    /**
     * Passed through to handleSuccess so the store can tie the response to the request it answers.
     */
    final String urlsHash;
}
