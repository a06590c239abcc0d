/*
 * A mutable per-thread counter whose count starts at 0, the default value of an int field.
 */
package com.apptimize;

/**
 * One thread's re-entrancy depth (ThreadDepthCounter).
 */
class DepthCounter {
    int count;
}
