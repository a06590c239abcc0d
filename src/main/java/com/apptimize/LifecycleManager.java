/*
 * Registers its ActivityWrapper on the Application as soon as it is constructed, so the wrapper
 * and this manager stay reachable from the Application for as long as it keeps them registered.
 * The wrapper reports into onResumed, onPaused and onBackground, which update the front activity
 * and fan out to every registered LifecycleCallbacks. attach() covers a setup that starts after an
 * activity is already showing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the library to the app's activity lifecycle: it registers an ActivityWrapper on the Application, knows
 * the activity in front and tells its LifecycleCallbacks.
 */
class LifecycleManager {
    final Application application;
    final ClassLoader classLoader;
    final ActivityWrapper wrapper;
    /**
     * Copy-on-write, so a callback added while another thread is notifying does not disturb that
     * loop; each loop walks a snapshot.
     */
    private final List<LifecycleCallbacks> callbacks = new CopyOnWriteArrayList<LifecycleCallbacks>();
    /**
     * Volatile so every thread sees the latest front activity; the weak reference keeps a finished
     * activity collectable even while it is recorded here.
     */
    private volatile WeakReference<Activity> resumed = new WeakReference<Activity>(null);

    LifecycleManager(Application application, ClassLoader classLoader) {
        this.application = application;
        this.classLoader = classLoader;
        this.wrapper = new ActivityWrapper(this);
        application.registerActivityLifecycleCallbacks(wrapper);
    }

    void addCallbacks(LifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    /** The activity in front, or null. */
    Activity getResumedActivity() {
        return resumed.get();
    }

    /** For a setup from an already running activity: replays its creation and resume on the main thread. */
    void attach(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new ActivityResumeTask(this, wrapper, activity));
    }

    /**
     * The front activity is recorded before the callbacks run, so a callback that calls
     * getResumedActivity already sees the new one.
     */
    void onResumed(Activity activity) {
        resumed = new WeakReference<Activity>(activity);
        for (LifecycleCallbacks callback : callbacks) {
            callback.onActivityLifecycle(activity);
        }
    }

    void onPaused(Activity activity) {
        // Cleared only when the paused activity is the one recorded, compared by identity: if B
        // resumed before A's pause arrives, B stays in front. The callbacks are told in either
        // case.
        if (resumed.get() == activity) {
            resumed = new WeakReference<Activity>(null);
        }
        for (LifecycleCallbacks callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    void onBackground() {
        for (LifecycleCallbacks callback : callbacks) {
            callback.onLifecycle();
        }
    }
}
