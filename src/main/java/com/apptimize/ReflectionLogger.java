/*
 * Trace output that always goes to the verbose log and is also handed to an optional hook.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The library's one trace logger: each line goes to the verbose log, and to the hook
 * when one is set. Callers check {@code hook != null} before they build a costly line.
 */
final class ReflectionLogger {
    static final String TAG = ReflectionLogger.class.getSimpleName();

    /** Receives every trace line while it is set. */
    static volatile TraceHook hook;

    interface TraceHook {
        void trace(String line);
    }

    private ReflectionLogger() {
    }

    static void log(String message) {
        ApptimizeLogger.verbose(TAG, message);
        // The volatile field is read once into a local, so a hook that another thread clears
        // between the check and the call cannot cause a NullPointerException.
        TraceHook current = hook;
        if (current != null) {
            current.trace(message);
        }
    }

    static void log(String message, Object value) {
        log(message + value);
    }

    static void logAction(String message, Object action) {
        log(message + action);
    }

    static void logInvocation(String tag, Method method, Object target, Object[] args) {
        // The arguments are rendered with Arrays.toString, so a null argument array prints as
        // "null".
        log(tag + method + target + Arrays.toString(args));
    }
}
