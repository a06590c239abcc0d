/*
 * Passes resumes and pauses straight to the manager and counts started activities, so the manager
 * hears onBackground once, when that count falls to zero.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The library's activity lifecycle callbacks on the app's Application: it keeps count of started activities and
 * hands resumes and the move to the background on to the LifecycleManager.
 */
class ActivityWrapper implements Application.ActivityLifecycleCallbacks {
    final LifecycleManager manager;
    private int started;

    ActivityWrapper(LifecycleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        manager.onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        manager.onPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count never goes below zero, and onBackground runs only on the step from one to
        // zero; for example, two started activities that stop give counts 1 then 0, and only the
        // second stop calls onBackground.
        if (started > 0 && --started == 0) {
            manager.onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
