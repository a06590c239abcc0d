/*
 * Declares a pair of argument-less outcome hooks, one for success and one for failure.
 */
package com.apptimize;

/**
 * Outcome of an asynchronous step: exactly one of the two methods is called.
 */
abstract class CompletionCallback {
    public abstract void onSuccess();

    public abstract void onFailure();
}
