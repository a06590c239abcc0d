/*
 * For one view, looks up the handler of a named property in the registry, converts the raw value
 * with it and stores the result in a caller-owned overrides map, keyed by the property. An unknown
 * name or a failed conversion is logged as a warning and leaves the map unchanged.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Puts the changes that a view's state resolves for it into the view's overrides, converted to the
 * view's form.
 */
class ChangeRequest {
    static final String TAG = ChangeRequest.class.getSimpleName();

    private final ViewPropertyRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> overrides;

    ChangeRequest(ViewPropertyRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    void apply(String propertyName, Object value) {
        ViewProperty<?, ?, ?> property = registry.findHandler(view, propertyName);
        if (property == null) {
            // The warning names the property and the view, and nothing is put into the map.
            ApptimizeLogger.warning(TAG, propertyName + view);
            return;
        }
        try {
            // A later apply of the same property replaces the earlier converted value.
            overrides.put(property, property.convert(value));
        } catch (CheckedFailure e) {
            ApptimizeLogger.warning(TAG, propertyName, e);
        }
    }
}
