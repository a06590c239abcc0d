/*
 * Declares what an event queue offers: stopping, bracketing a flush with begin and end, enqueueing
 * strings, requests with a flush mode, upload responses and flagged events, and flushing
 * everything.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Where EventUploader hands its events and the upload's answers (RequestQueue). */
interface RequestSink {
    void stop();

    boolean isStopped();

    void beginFlush();

    void endFlush();

    void enqueueString(String userId);

    void enqueueRequest(BaseRequestBuilder<?, ?> request, FlushMode flushMode);

    void enqueueResponse(List<JSONObject> events, HttpURLConnection connection);

    void flushAll();

    void enqueueFlagged(Set<EventData> allowed);
}
