/*
 * Callback interface for named events with data and attributes, and for timestamps.
 */
package com.apptimize;

import java.util.Map;

public interface EventListener {
    void onEvent(String eventName, EventData data, Map<String, Object> attributes);

    void onTimestamp(long timestamp);
}
