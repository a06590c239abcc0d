/*
 * Posts a ResetRunnable that wraps this task to TaskRunner, instead of resetting directly.
 */
package com.apptimize;

final class ResetTask
        extends
            InstrumentationCounter {
    @Override
    public void run() {
        TaskRunner.post(new ResetRunnable(this));
    }
}
