/*
 * A static map from ViewProperty to the Method last recorded for it, with both methods
 * synchronized on the class. Recording again for the same property replaces the earlier method,
 * and lastMethod returns null for a property that was never recorded.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In debug runs, keeps which setter last changed each property that has an override.
 */
final class MethodRecorder {
    private static final Map<ViewProperty, Method> recorded = new LinkedHashMap<ViewProperty, Method>();

    private MethodRecorder() {
    }

    static synchronized void record(ViewProperty property, Method method) {
        recorded.put(property, method);
    }

    static synchronized Method lastMethod(ViewProperty property) {
        return recorded.get(property);
    }
}
