package com.apptimize;

/**
 * The library's public entry class: an app sets it up once and talks to it through its static methods.
 */
public class Apptimize {
    /** Receives the library's log messages; with setLogMonitor(monitor, true) it replaces logcat. */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }
}
