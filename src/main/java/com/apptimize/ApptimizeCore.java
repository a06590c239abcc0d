/*
 * Gathers every part that one setup creates into one shared object, through which the parts reach
 * each other. A part stays null until its start step has run. As the lifecycle callback, it
 * records whether the app is in front, refreshes and notifies when the app comes forward, and
 * pauses the live link when it goes back. It also answers the user-id and test-info tasks by
 * asking the experiment manager.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.os.Messenger;

/**
 * The runtime that one setup builds (Apptimize.instance, Apptimize.getCore()). Its fields are filled in the
 * order of StartSequence's steps; each part of the library keeps its objects here.
 */
class ApptimizeCore implements LifecycleCallbacks {
    final Context context;
    final String appKey;
    final ApptimizeOptions options;

    // prepare: the runtime context and its parts
    ClientConfig clientConfig;
    // restore: preferences and the enabled guard
    SettingsStore settingsStore;
    StateStore stateStore;
    // configure: the metadata fetch
    ConfigStore configStore;
    // dispatch: the pairing with the dashboard and the live link
    DevicePairingManager pairingManager;
    LiveLink liveLink;
    // register: the hub and this process's channel to it
    ProcessMessenger processMessenger;
    ServiceBridge serviceBridge;
    // schedule: the two databases, the attributes, the event queue, the results upload, the checksum ledger
    DatabaseManager stateDatabase;
    DatabaseManager eventDatabase;
    AttributeMap attributeMap;
    EventUploader eventUploader;
    ChecksumTracker checksumTracker;
    // attach: the app's activity lifecycle
    LifecycleManager lifecycleManager;
    // finish: the visual editor's view tracking (UI-thread dispatcher, tracked view trees) and image loader
    Dispatcher viewDispatcher;
    ComponentTree componentTree;
    ImageLoader imageLoader;
    // schedule: the experiment manager, and with it Sdk
    ExperimentManager experimentManager;
    // schedule: the analytics hooks, which hand an app's analytics calls to the experiment manager
    EventDispatcher eventDispatcher;
    /**
     * Volatile, so a write from a lifecycle callback is seen by isForeground on other threads.
     */
    private volatile boolean foreground;

    ApptimizeCore(Context context, String appKey, ApptimizeOptions options) {
        this.context = context;
        this.appKey = appKey;
        this.options = options;
    }

    /** ApptimizeService's Messenger: asked for only in the service's process, whose hub thereby becomes the hub. */
    Messenger getMessenger() {
        // Needs clientConfig and processMessenger to be filled; the hub is set on the scheduler
        // before its Messenger is handed out.
        clientConfig.getScheduler().setHub(processMessenger);
        return processMessenger.getMessenger();
    }

    /** True while one of the app's activities is in front (as far as the guard lets it be told). */
    boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityLifecycle(Activity activity) {
        foreground = true;
        // configStore is used without a check, so it must be filled before any activity resumes;
        // experimentManager and liveLink are checked because their steps may not have run yet.
        boolean willRefresh = configStore.onForeground();
        // Listeners learn whether a refresh will follow before the manager's onStart runs.
        if (experimentManager != null) {
            experimentManager.notifyForegrounded(willRefresh);
        }
        if (liveLink != null) {
            liveLink.setPaused(false);
        }
        if (experimentManager != null) {
            experimentManager.onStart();
        }
    }

    @Override
    public void onLifecycle() {
        // Only the foreground flag and the live link react to the app going back; the experiment
        // manager is not told.
        foreground = false;
        if (liveLink != null) {
            liveLink.setPaused(true);
        }
    }

    ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    /** SetUserIdTask's call on the API thread: the manager unenrolls, takes the id, and enrolls again; it is stored. */
    void setCustomerUserId(String customerUserId) {
        // The manager is updated first, so if it throws, the id is not stored.
        experimentManager.setCustomerUserId(customerUserId);
        AppUtils.setStoredUserId(context, customerUserId);
    }

    /** ReturnStringTask's answer: the customer user id the manager holds. */
    String queryString() {
        return experimentManager.getCustomerUserId();
    }

    /** ReturnValueTask's answer: the tests the user is enrolled in. */
    Object queryValue() {
        return experimentManager.getTestInfo();
    }

    /** Stops the library's work in this process: its scheduler is switched off and ClientConfig's listeners run. */
    void stop() {
        // The scheduler is switched off before ClientConfig stops, so no new work starts while its
        // listeners run; on a second call only the scheduler step repeats.
        clientConfig.getScheduler().setEnabled(false);
        if (clientConfig.isStarted()) {
            clientConfig.stop();
        }
    }
}
