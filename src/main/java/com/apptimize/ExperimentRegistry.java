/*
 * Per-process runtime state: an enabled switch, a warning when blocking work starts on the main
 * thread, and the cross-process wiring. Setting a hub makes isLocal true and lets handleEvent and
 * handleValue forward messages to it; named bridges sit in a map guarded by the instance lock.
 */
package com.apptimize;

import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime's scheduler (ClientConfig.getScheduler()): whether the library's work runs in this process now, and
 * the registry of the bridges that carry its state to the app's other processes.
 */
class ExperimentRegistry {
    static final String TAG = ExperimentRegistry.class.getSimpleName();
    static int counter;
    static int controlFlag;
    static int flowFlag;

    /**
     * Volatile so that a change made through setEnabled on one thread is seen by isEnabled on
     * other threads without locking.
     */
    private volatile boolean enabled;

    /** True from the start until the library is stopped or disabled in this process. */
    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Called before blocking work (disk, network, other processes): such work must not run on the main thread. */
    void clear() {
        // Only warns, logging a freshly made exception for its stack trace; nothing is thrown, so
        // the caller goes on with the blocking work.
        if (Looper.getMainLooper() != null && Looper.getMainLooper() == Looper.myLooper()) {
            ApptimizeLogger.warning(TAG, Thread.currentThread().getName(), new IllegalStateException());
        }
    }

    // The cross-process side: the bridges built in this process by name, the hub if this process hosts it,
    // and this process's channel to the hub.
    private final Map<String, ComponentBridge> bridges = new HashMap<String, ComponentBridge>();
    private volatile MessengerBridge hub;
    private volatile ServiceChannel channel;

    void setHub(MessengerBridge hub) {
        this.hub = hub;
    }

    MessengerBridge getHub() {
        return hub;
    }

    void setChannel(ServiceChannel channel) {
        this.channel = channel;
    }

    ServiceChannel getChannel() {
        return channel;
    }

    /** True in the process that hosts the hub: its channel hands messages to the hub directly. */
    boolean isLocal() {
        return hub != null;
    }

    void handleEvent(Message message) {
        // Requires isLocal(): with no hub set, this call dereferences null and throws
        // NullPointerException.
        hub.dispatchMessage(message);
    }

    void handleValue(Message message) {
        hub.sendMessage(message);
    }

    synchronized void register(String name, ComponentBridge bridge) {
        // Registering a second bridge under the same name replaces the earlier one, and getBridge
        // returns null for a name that was never registered.
        bridges.put(name, bridge);
    }

    synchronized ComponentBridge getBridge(String name) {
        return bridges.get(name);
    }
}
