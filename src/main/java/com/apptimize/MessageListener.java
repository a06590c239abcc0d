/*
 * Parses nothing itself: each JSON message goes to LiveLink.handleMessage together with that
 * LiveLink's own clientConfig.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands each message that arrives over the live link to LiveLink.
 */
class MessageListener {
    final LiveLink sdk;

    MessageListener(LiveLink sdk, Object unused) {
        this.sdk = sdk;
    }

    void onMessage(JSONObject message) {
        sdk.handleMessage(message, sdk.clientConfig);
    }
}
