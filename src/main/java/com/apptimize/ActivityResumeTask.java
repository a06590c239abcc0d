package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends InstrumentationCounter {
    final ActivityWrapper wrapper;
    final Activity activity;
    final LifecycleManager lifecycleManager;

    ActivityResumeTask(LifecycleManager paramLifecycleManager, ActivityWrapper paramActivityWrapper, Activity paramActivity) {
        this.lifecycleManager = paramLifecycleManager;
        this.wrapper = paramActivityWrapper;
        this.activity = paramActivity;
    }

    @Override
    public void run() {
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }
}
