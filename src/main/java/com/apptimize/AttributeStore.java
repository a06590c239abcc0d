/*
 * Copies the map at construction, with null giving an empty map, and hands out unmodifiable
 * copies, so later changes to either map do not reach the other.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The attributes the app hands in when it starts the library; the manager copies them into its attribute map
 * each time results are processed, and targeting reads them through the evaluation context.
 */
class AttributeStore {
    private final Map<String, Object> attributes;

    AttributeStore(Map<String, Object> attributes) {
        this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes);
    }

    synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(new HashMap<>(attributes));
    }
}
