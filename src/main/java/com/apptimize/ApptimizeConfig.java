/*
 * Holds one static int; the private constructor keeps the class from being instantiated.
 */
package com.apptimize;

/** Flow flag read by ExperimentSpec; stays 0. */
final class ApptimizeConfig {
    static int mode;

    private ApptimizeConfig() {
    }
}
