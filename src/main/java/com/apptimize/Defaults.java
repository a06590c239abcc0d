/*
 * Holds the settings the trackers read, plus one process-wide current instance kept in a volatile
 * field. create() builds an instance with null ids and empty collections, which is the starting
 * current value; set replaces it and get returns whichever was last set. The lists and the map are
 * stored exactly as passed, so they stay shared with whoever built them and can still change after
 * construction. getAllowedEventTypes and getTrackerNames derive their answers from the
 * blocked-event list and the enabled-feature list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings the processed metadata gives the trackers (ids, features, tests, attributes, events). */
public class Defaults {
    /**
     * Starts with empty settings, so get() cannot return null before the first set; volatile so
     * that a set on one thread is seen by readers on other threads.
     */
    private static volatile Defaults current = create();

    public final Long userId;
    public final Long appId;
    public final Long sessionId;
    public final Long deviceId;
    public final List<String> enabledFeatures;
    public final List<String> disabledFeatures;
    public final List<String> experimentIds;
    public final List<String> variantIds;
    public final Map<String, String> attributes;
    public final List<String> trackedEvents;
    public final List<String> blockedEvents;

    public Defaults(Long userId, Long appId, Long sessionId, Long deviceId, List<String> enabledFeatures,
            List<String> disabledFeatures, List<String> experimentIds, List<String> variantIds,
            Map<String, String> attributes, List<String> trackedEvents, List<String> blockedEvents) {
        this.userId = userId;
        this.appId = appId;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.enabledFeatures = enabledFeatures;
        this.disabledFeatures = disabledFeatures;
        this.experimentIds = experimentIds;
        this.variantIds = variantIds;
        this.attributes = attributes;
        this.trackedEvents = trackedEvents;
        this.blockedEvents = blockedEvents;
    }

    /** Empty settings, the start of a SettingsBuilder. */
    public static Defaults create() {
        return new Defaults(null, null, null, null, new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>(), new HashMap<String, String>(),
                new ArrayList<String>(), new ArrayList<String>());
    }

    /** The settings last registered with a Tracker. */
    public static Defaults get() {
        return current;
    }

    static void set(Defaults defaults) {
        current = defaults;
    }

    /** The kinds of events the manager passes on: all but those the settings block (by name or prefix). */
    java.util.Set<EventData> getAllowedEventTypes() {
        // Starts from every EventData constant and removes matches, so an empty blocked list
        // allows all types; e.g. blockedEvents ["SCREEN", "i"] removes SCREEN by its name and
        // INTERACTION by its prefix, leaving EXPLICIT, SESSION, LIFECYCLE and METHOD.
        java.util.Set<EventData> allowed = java.util.EnumSet.allOf(EventData.class);
        for (EventData type : EventData.values()) {
            if (blockedEvents.contains(type.name()) || blockedEvents.contains(type.getV3Prefix())) {
                allowed.remove(type);
            }
        }
        return allowed;
    }

    /** The analytics libraries the settings let the manager report participation to. */
    List<String> getTrackerNames() {
        // Returns the enabledFeatures list itself rather than a copy, so a caller that changes it
        // changes these settings.
        return enabledFeatures;
    }
}
