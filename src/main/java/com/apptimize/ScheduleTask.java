/*
 * Puts back the tracker's stored override for one property of one view by running an OverrideTask
 * directly on the current thread.
 */
package com.apptimize;

import android.view.View;

/**
 * Puts an override back after the app has set that property of the view itself.
 */
class ScheduleTask extends InstrumentationCounter {
    final ViewTracker tracker;
    final ViewProperty property;
    final View view;

    ScheduleTask(final ViewTracker tracker, final ViewProperty property, final View view) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // A property whose override was removed between scheduling and running is skipped.
        if (tracker.overrides.containsKey(property)) {
            new OverrideTask(tracker, property, view, tracker.overrides.get(property)).run();
        }
    }
}
