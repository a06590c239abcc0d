/*
 * Keeps attribute values by name under the object's lock and hands out copies, a view object for
 * reading, and a preprocessor whose steps finish at once. The listener sits in a volatile field,
 * so any thread may replace it and other threads see the new one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The device's attributes, name to values, that targeting reads through the context (AttributeMapView);
 * its listener runs when they change.
 */
class AttributeRegistry {
    static final String TAG = AttributeRegistry.class.getSimpleName();

    private final Map<String, Set<String>> values = new HashMap<String, Set<String>>();
    private volatile Runnable listener;

    synchronized Map<String, Set<String>> getAttributeValues() {
        // A shallow copy: the map is new and unmodifiable, but its value sets are the registry's
        // own.
        return Collections.unmodifiableMap(new HashMap<String, Set<String>>(values));
    }

    void setListener(Runnable listener) {
        this.listener = listener;
    }

    AttributeMapView getView() {
        return new AttributeMapView(this);
    }

    /** Sdk's preprocessor for the registry: the registry holds no data that metadata must wait for. */
    EventSink getPreprocessor() {
        // Both steps complete at once, on the calling thread.
        return new EventSink() {
            @Override
            public void loadDeferred(MetaData metaData, CompletionCallback callback) {
                callback.onSuccess();
            }

            @Override
            public void loadBitmaps(MetaData metaData, CompletionCallback callback) {
                callback.onSuccess();
            }
        };
    }
}
