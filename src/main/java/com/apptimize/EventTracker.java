/*
 * Fixes a random session id and the start time once, at construction, and seeds the inherited
 * timestamp with that start, so getLastReceived equals getStartTime until the timestamp is
 * updated.
 */
package com.apptimize;

import java.util.UUID;

/**
 * The session clock of one start of the library: the session's id, when it began, and (as a Timekeeper) when
 * work was last received.
 */
class EventTracker extends Timekeeper {
    private final long sessionId = UUID.randomUUID().getMostSignificantBits();
    private final long startTime;

    EventTracker() {
        startTime = now();
        timestamp = startTime;
    }

    long now() {
        return System.currentTimeMillis();
    }

    long getSessionId() {
        return sessionId;
    }

    long getStartTime() {
        return startTime;
    }

    synchronized long getLastReceived() {
        return timestamp;
    }
}
