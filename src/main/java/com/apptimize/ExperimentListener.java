/*
 * Adapts EventListener callbacks to LiveLink by forwarding each event and each timestamp,
 * unchanged, to the LiveLink passed in; it keeps no other state.
 */
package com.apptimize;

import java.util.Map;

/**
 * Reports the experiment manager's events and timestamps to the dashboard.
 */
class ExperimentListener implements EventListener {
    final LiveLink sdk;

    ExperimentListener(LiveLink sdk, Object unused) {
        this.sdk = sdk;
    }

    @Override
    public void onEvent(String eventName, EventData data, Map<String, Object> attributes) {
        sdk.sendEvent(eventName, data, attributes);
    }

    @Override
    public void onTimestamp(long timestamp) {
        sdk.sendTimestamp(timestamp);
    }
}
