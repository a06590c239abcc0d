/*
 * Subclasses implement get; the class itself adds only a static flag.
 */
package com.apptimize;

/**
 * A value computed on demand (a reader or supplier run by a task runner).
 */
abstract class ValueSupplier<T> {
    // Flow flag read by helper loops; stays false.
    static boolean flag;

    public abstract T get();
}
