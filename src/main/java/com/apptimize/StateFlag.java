/*
 * Used as an EnumSet, so any combination of the three may hold at once.
 */
package com.apptimize;

/**
 * The metadata store's fetch state: a fetch runs, the stored metadata is not up to date, a fetch has completed.
 */
enum StateFlag {
    IN_PROGRESS, PENDING, COMPLETE
}
