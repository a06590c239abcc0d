/*
 * A single mutable long field shared by reference, with no locking.
 */
package com.apptimize;

/**
 * Holds the time at which the last piece of work was handed in; ClockSyncTask stamps it before it runs that work.
 */
class Timekeeper {
    long timestamp;
}
