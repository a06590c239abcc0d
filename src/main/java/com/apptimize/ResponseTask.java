/*
 * Carries the sent events and the upload's connection to RequestQueue, running its handler setup
 * before the response is processed.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/** After a successful upload: RequestQueue drops the sent events and logs the server's answer, on its session thread. */
class ResponseTask extends InstrumentationCounter {
    final RequestQueue queue;
    final List<JSONObject> events;
    final HttpURLConnection connection;

    ResponseTask(RequestQueue queue, List<JSONObject> events, HttpURLConnection connection) {
        this.queue = queue;
        this.events = events;
        this.connection = connection;
    }

    @Override
    public void run() {
        // ensureHandler comes first on every run, before processResponse touches the events and
        // the connection.
        RequestQueue.ensureHandler(queue);
        queue.processResponse(events, connection);
    }
}
