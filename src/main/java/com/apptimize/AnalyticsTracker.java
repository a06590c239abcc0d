/*
 * isAvailable tells whether the backend can be used; each event carries a name and its attributes,
 * given either as a map or as a flat array.
 */
package com.apptimize;

import java.util.Map;

/**
 * An app's analytics library, reached by reflection, that the library's own events are forwarded to.
 */
public interface AnalyticsTracker {
    boolean isAvailable();

    String getName();

    void trackEvent(String name, Map<String, String> attrs);

    void trackEventArray(String name, String[] attrsArray);
}
