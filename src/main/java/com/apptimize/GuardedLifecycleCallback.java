/*
 * Wraps a lifecycle callback so nothing is forwarded while the guard reports enabled, and flushes
 * the logger when the guard turns enabled during a forwarded call; a null guard forwards every
 * call.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleCallback implements LifecycleCallbacks {
    private final StateStore guard;
    private final LifecycleCallbacks delegate;
    
    public GuardedLifecycleCallback(StateStore guard, LifecycleCallbacks delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onLifecycle() {
        if (guard != null && guard.isEnabled())
            return;
        delegate.onLifecycle();
        // Checked again because the delegate can enable the guard; only then is the logger
        // flushed.
        if (guard != null && guard.isEnabled()) {
            ApptimizeLogger.flush();
        }
    }

    @Override
    public void onActivityLifecycle(Activity activity) {
        if (guard != null && guard.isEnabled())
            return;
        delegate.onActivityLifecycle(activity);
        if (guard != null && guard.isEnabled()) {
            ApptimizeLogger.flush();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (guard != null && guard.isEnabled())
            return;
        delegate.onActivityPaused(activity);
    }
}
