package com.apptimize;

/**
 * Outer of RunPendingTask: something that runs its pending work when the task is posted.
 * Nothing in the library builds one yet.
 */
abstract class PendingRunner {
    abstract void runPending();
}
