package com.apptimize;

/**
 * Options an app hands to {@link Apptimize} at setup.
 */
public class ApptimizeOptions {
    /** How much the library logs; a level lets through itself and every level after it. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR, OFF;

        String getTag() {
            return name();
        }
    }

    /** The region whose servers the library talks to. */
    public enum ServerRegion {
        DEFAULT, EUCS
    }
}
