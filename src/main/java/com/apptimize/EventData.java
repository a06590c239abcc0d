/*
 * Maps each event source to a one-letter prefix, with lookups in both directions.
 */
package com.apptimize;

/** Where an event comes from: its type, named by a one-character prefix in the results' keys. */
enum EventData {
    EXPLICIT("e"),
    SESSION("s"),
    LIFECYCLE("l"),
    SCREEN("v"),
    INTERACTION("i"),
    METHOD("m");

    private final String prefix;

    EventData(String prefix) {
        this.prefix = prefix;
    }

    String getV3Prefix() {
        return prefix;
    }

    static EventData byPrefix(String prefix) {
        for (EventData type : values()) {
            // A linear search over the constants; e.g. byPrefix("v") returns SCREEN, while an
            // unknown prefix such as "x", or null, returns null.
            if (type.prefix.equals(prefix)) {
                return type;
            }
        }
        return null;
    }
}
