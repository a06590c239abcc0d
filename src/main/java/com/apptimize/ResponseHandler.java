/*
 * Wraps a LiveLink so that listeners can send messages and check readiness without holding the
 * link itself; the second constructor argument is ignored.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The handle a {@link ResponseListener} sends its messages through: they go out now, or wait until the link is connected.
 */
public class ResponseHandler {
    final LiveLink sdk;

    ResponseHandler(LiveLink sdk, Object unused) {
        this.sdk = sdk;
    }

    public void send(JSONObject message) {
        sdk.sendOrQueue(message);
    }

    public boolean isReady() {
        return sdk.isReady();
    }
}
