package com.apptimize;

/**
 * Stand-in for the run-time method-hooking engine that the library drives on a real device. No package
 * rewrites methods on this host, so this keeps only the engine's state: whether it runs and whether work
 * is pending. Later parts add the members their callers use.
 */
final class SdkController {
    private static volatile boolean started;
    private static volatile boolean pendingWork;

    static boolean isStarted() {
        return started;
    }

    static void stop() {
        started = false;
        pendingWork = false;
    }

    static boolean hasPendingWork() {
        return pendingWork;
    }
}
