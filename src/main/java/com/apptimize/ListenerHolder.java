/*
 * Weak keys let a view be collected along with its value; both methods lock the holder because
 * WeakHashMap is not thread-safe, and get gives null for a view never set.
 */
package com.apptimize;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps a value per view for a property that the view itself does not store.
 */
class ListenerHolder {
    private final Map<Object, Object> values = new WeakHashMap<Object, Object>();

    synchronized Object get(Object view) {
        return values.get(view);
    }

    synchronized void set(Object view, Object value) {
        values.put(view, value);
    }
}
