/*
 * A static volatile slot, null until set and seen across threads; the class cannot be
 * instantiated.
 */
package com.apptimize;

/**
 * Holds the session tracker that the dispatchers report their tasks to, when one is set.
 */
final class TrackingRegistry {
    static volatile SessionTracker sessionTracker;

    private TrackingRegistry() {
    }
}
