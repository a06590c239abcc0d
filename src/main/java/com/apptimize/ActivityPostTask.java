/*
 * Runnable that, when run, wraps a ResumeActivityTask around itself and runs it through SafeRunner
 * under the dispatcher's tag, so the dispatcher handles its pending work for the expected
 * activity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityPostTask extends InstrumentationCounter {
    final Activity expectedActivity;
    final Dispatcher dispatcher;

    ActivityPostTask(final Dispatcher dispatcher, final Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        SafeRunner.run(Dispatcher.TAG, new ResumeActivityTask(this));
    }
}
