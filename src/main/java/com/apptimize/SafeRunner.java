/*
 * Wraps a Runnable in a catch of every Throwable, Errors included, and logs it with an optional
 * prefix.
 */
package com.apptimize;

/**
 * Runs a piece of library code so that an exception in it is logged under the caller's tag instead of
 * reaching the app.
 */
class SafeRunner {
    static void run(String tag, Runnable runnable) {
        runNamed(tag, runnable, "");
    }

    static void runNamed(String tag, Runnable runnable, String name) {
        try {
            runnable.run();
        } catch (Throwable t) {
            // The message is the name joined to the throwable's toString.
            ApptimizeLogger.error(tag, name + t, t);
        }
    }
}
