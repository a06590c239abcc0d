package com.apptimize;

import android.app.Activity;

class ActivityPostTask extends InstrumentationCounter {
    final Activity expectedActivity;
    final Dispatcher dispatcher;

    ActivityPostTask(final Dispatcher dispatcher, final Activity e) {
        this.dispatcher = dispatcher;
        this.expectedActivity = e;
    }

    @Override
    public void run() {
        SafeRunner.run(Dispatcher.TAG, new ResumeActivityTask(this));
    }
}
