/*
 * Runs once as a task.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;

/**
 * Runs once a tracked view is attached after its state changed: puts the view's overrides (and those of
 * its subtree) in place.
 */
class ListenerRegistration extends InstrumentationCounter {
    final ViewTracker tracker;
    final View view;

    ListenerRegistration(final ViewTracker tracker, final View view) {
        this.tracker = tracker;
        this.view = view;
    }

    /**
     * The stored view is not passed on: the call refreshes through the tracker as a whole, with
     * true and an empty node set.
     */
    @Override
    public void run() {
        tracker.refreshWith(true, Collections.<Node>emptySet());
    }
}
