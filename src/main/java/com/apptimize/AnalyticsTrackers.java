/*
 * A list filled at construction with a ReflectiveEventSink and then a ReflectiveAnalyticsTracker,
 * in that order; it also keeps the manager it was built for.
 */
package com.apptimize;

import java.util.ArrayList;

/** The analytics libraries the manager can report participation to. */
class AnalyticsTrackers extends ArrayList<AnalyticsTracker> {
    final ExperimentManager manager;

    AnalyticsTrackers(ExperimentManager manager) {
        this.manager = manager;
        add(new ReflectiveEventSink());
        add(new ReflectiveAnalyticsTracker());
    }
}
