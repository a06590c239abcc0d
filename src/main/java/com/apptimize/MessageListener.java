package com.apptimize;

import org.json.JSONObject;

/**
 * Hands each message that arrives over the live link to Sdk2.
 */
class MessageListener {
    final Sdk2 sdk;

    MessageListener(Sdk2 sdk, Object unused) {
        this.sdk = sdk;
    }

    void onMessage(JSONObject message) {
        sdk.handleMessage(message, sdk.clientConfig);
    }
}
