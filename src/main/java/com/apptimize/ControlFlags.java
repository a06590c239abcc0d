/*
 * A holder that cannot be instantiated, with one mutable static int.
 */
package com.apptimize;

/** Flow flag read by Pipeline; stays 0. */
final class ControlFlags {
    static int flag;

    private ControlFlags() {
    }
}
