/*
 * Keeps a weak reference to the resumed Activity and a queue of ActivityTasks, both guarded by
 * this object's lock. schedule and onActivityResumed each post an ActivityPostTask to the main
 * handler, which leads to runPending. Tasks queued while no Activity is current wait for the next
 * resume. The view helpers compare Loopers to decide between running a task now through SafeRunner
 * and posting it to the view.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The views' UI-thread dispatcher: runs the library's tasks on the main thread (guarded, with the running
 * thread and task tracked), and runs activity tasks for the Activity in front once it is resumed.
 */
class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    volatile Thread runningThread;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a finished Activity can still be collected even if no pause ever arrives.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);
    private final List<ActivityTask> pending = new ArrayList<ActivityTask>();

    void post(InstrumentationCounter task) {
        handler.post(new ScheduleRunnableTask(this, task));
    }

    void schedule(ActivityTask task) {
        Activity activity;
        synchronized (this) {
            pending.add(task);
            activity = current.get();
        }
        if (activity != null) {
            handler.post(new ActivityPostTask(this, activity));
        }
    }

    void onActivityResumed(Activity activity) {
        synchronized (this) {
            current = new WeakReference<Activity>(activity);
        }
        handler.post(new ActivityPostTask(this, activity));
    }

    synchronized void onActivityPaused(Activity activity) {
        // Clears only when the paused Activity is the current one, so a late pause from a previous
        // Activity does not undo a newer resume.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getCurrentActivity() {
        return current.get();
    }

    static void runPending(Dispatcher dispatcher, Activity expectedActivity) {
        dispatcher.runPending(expectedActivity);
    }

    private void runPending(Activity expectedActivity) {
        List<ActivityTask> tasks;
        synchronized (this) {
            // A posted run is dropped if another Activity has become current or if an earlier run
            // already drained the queue; e.g. two schedule calls post twice, but only the first
            // run finds tasks.
            if (current.get() != expectedActivity || pending.isEmpty()) {
                return;
            }
            // The queue is copied and cleared under the lock and then run outside it, so a task
            // can call schedule without deadlocking or altering the list being iterated.
            tasks = new ArrayList<ActivityTask>(pending);
            pending.clear();
        }
        for (ActivityTask task : tasks) {
            SafeRunner.run(TAG, new TaskWithActivityTask(this, task, expectedActivity));
        }
    }

    boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Reading the views for a capture must happen on the UI thread.
    void beginSnapshot() {
        if (!isUiThread()) {
            ApptimizeLogger.warning(TAG, Thread.currentThread().getName());
        }
    }

    // Changing the views must happen on the UI thread.
    void beginApply() {
        if (!isUiThread()) {
            ApptimizeLogger.warning(TAG, Thread.currentThread().getName());
        }
    }

    // Runs a change of a view now when on the UI thread, else posts it there.
    void applyOnView(View view, Runnable task) {
        if (isUiThread()) {
            SafeRunner.run(TAG, task);
        } else {
            view.post(task);
        }
    }

    // Runs work for a view once the view is attached to its window.
    void attachToView(View view, Runnable task) {
        // View.post holds work for a detached view until it is attached, so the task runs
        // immediately only when both conditions hold.
        if (isUiThread() && view.isAttachedToWindow()) {
            SafeRunner.run(TAG, task);
        } else {
            view.post(task);
        }
    }
}
