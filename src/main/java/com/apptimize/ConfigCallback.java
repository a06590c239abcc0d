/*
 * Adapts the outcomes of one metadata request for a ConfigSync. Each callback passes its outcome
 * to an HttpResponseHandler built from the task's API client, the sync's shared result and the URL
 * hash, and then ends the request.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Listener of one URL of a {@link ConfigSync}: hands the outcome to the store and ends the request.
 */
class ConfigCallback implements HttpResponseListener<JSONObject> {
    final SendUrlsTask task;
    private final HttpResponseHandler handler;

    ConfigCallback(SendUrlsTask task) {
        this.task = task;
        this.handler = new HttpResponseHandler(task.apiClient, task.configSync.result, task.urlsHash);
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        try {
            handler.onSuccess(result, connection);
        } finally {
            task.configSync.endRequest();
        }
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        try {
            handler.onFailure(connection);
        } finally {
            task.configSync.endRequest();
        }
    }

    @Override
    public void onCancelled() {
        try {
            handler.onCancelled();
        } finally {
            task.configSync.endRequest();
        }
    }

    @Override
    public void onExpired() {
        try {
            handler.onExpired();
        } finally {
            task.configSync.endRequest();
        }
    }
}
