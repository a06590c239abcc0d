/*
 * Only a static field; no instance state or methods.
 */
package com.apptimize;

/**
 * Flow flag read by the colour converters; it stays false.
 */
final class Toggles {
    static boolean enabled;
}
