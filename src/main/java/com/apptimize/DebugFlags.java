/*
 * Holds one static switch, which starts false as any static boolean does until some code assigns
 * it.
 */
package com.apptimize;

/**
 * Flow flag read by the frame comparison; it stays false.
 */
final class DebugFlags {
    static boolean enabled;
}
