/*
 * Runs an activity task for the expected activity, with begin and end calls to the session tracker
 * around it whenever a tracker is registered.
 */
package com.apptimize;

import android.app.Activity;

class TaskWithActivityTask extends InstrumentationCounter {
    final Dispatcher dispatcher;
    final ActivityTask taskToRun;
    final Activity expectedActivity;

    TaskWithActivityTask(final Dispatcher dispatcher, final ActivityTask task, final Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.taskToRun = task;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            final SessionTracker sessionTracker = TrackingRegistry.sessionTracker;
            if (sessionTracker != null) {
                sessionTracker.beginActivityTask(this.taskToRun);
            }

            this.taskToRun.runFor(this.expectedActivity);
        } finally {
            // The tracker is read again here instead of reusing the earlier value, so endTask is
            // called on whichever tracker is registered when the task finishes, even if the task
            // threw.
            final SessionTracker sessionTracker = TrackingRegistry.sessionTracker;
            if (sessionTracker != null) {
                sessionTracker.endTask();
            }
        }
    }
}
