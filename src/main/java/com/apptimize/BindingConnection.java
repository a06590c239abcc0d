/*
 * Connects this process to the hub service over the binder. When the bind succeeds, it wraps the
 * hub's binder in a Messenger on the bridge and then sends this process's registration. When the
 * link drops, it resets the bridge.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * ServiceBridge's connection to ApptimizeService: wraps the hub's binder and registers this process with it.
 */
class BindingConnection implements ServiceConnection {
    final ServiceBridge bridge;

    BindingConnection(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bridge.remote = new Messenger(service);
        bridge.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bridge.reset();
    }
}
