/*
 * Replays the start of an activity's lifecycle to an ActivityWrapper, reporting the activity first
 * as created, with a null saved state, and then as resumed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends InstrumentationCounter {
    final ActivityWrapper wrapper;
    final Activity activity;
    final LifecycleManager lifecycleManager;

    ActivityResumeTask(LifecycleManager lifecycleManager, ActivityWrapper wrapper, Activity activity) {
        this.lifecycleManager = lifecycleManager;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Created is reported before resumed, the same order Android itself uses.
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }
}
