/*
 * Four outcomes; only success carries the parsed body, and success and failure both hand over the
 * connection for status or headers.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of one HTTP request: its parsed body, a failure, a cancel, or a time-out.
 */
interface HttpResponseListener<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);

    void onCancelled();

    void onExpired();
}
