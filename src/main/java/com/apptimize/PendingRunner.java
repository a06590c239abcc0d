/*
 * Base for objects whose queued work is all carried out by a single runPending call.
 */
package com.apptimize;

/**
 * Something that runs its pending work when its RunPendingTask is posted.
 */
abstract class PendingRunner {
    abstract void runPending();
}
