/*
 * Gathers process-wide static switches that other classes read to change logging, view capture,
 * where files are stored and the rollout state. Until something sets them, they hold false, 0 and
 * RolloutState.NONE.
 */
package com.apptimize;

/**
 * The library's debug and test switches.
 */
final class Config {
    // When set, values handed across processes are test-serialized first.
    static boolean serializationChecks;
    // View capture: add each view's toString; record the setters that hit overrides; log every failed read.
    static boolean verbose;
    static boolean recordMethods;
    static boolean strict;
    // When set, StateStore keeps its legacy file in AppUtils.getSdkFilesDir instead of the state directory.
    static boolean useSdkFilesDir;
    // When above 0, counts down on each AppUtils.getPackageInfo2 call and makes the one that reaches 0 fail.
    static int packageInfoFailureCountdown;
    // A staged-rollout state that RolloutManager takes instead of the persisted one (NONE: read the file).
    static RolloutState rolloutState = RolloutState.NONE;
}
