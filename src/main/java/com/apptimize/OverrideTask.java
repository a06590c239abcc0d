/*
 * Runnable that writes an override value into a view property while the tracker is marked as
 * updating.
 */
package com.apptimize;

import android.view.View;

/**
 * Sets a view's property to its override on the UI thread; the tracker ignores the setter's own hook
 * while it runs.
 */
class OverrideTask extends InstrumentationCounter {
    final ViewTracker tracker;
    final ViewProperty<View, Object, ?> property;
    final View view;
    final Object value;

    OverrideTask(final ViewTracker tracker, final ViewProperty<View, Object, ?> property, final View view, final Object value) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // The previous flag is saved and restored rather than cleared, so a nested write does not
        // end an outer write's updating state too early. The finally block restores the flag even
        // if writeValue throws.
        final boolean oldUpdating = tracker.updating;
        tracker.updating = true;
        try {
            property.writeValue(view, value);
        } finally {
            tracker.updating = oldUpdating;
        }
    }
}
