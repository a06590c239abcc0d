/*
 * Creates its Messenger once in onCreate, before any client binds; each onBind builds a new
 * BinderSupplier and returns the binder it supplies.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The bound service that hosts the hub (ProcessMessenger) for all of an app's processes: each process's
 * ServiceBridge binds to it and talks to the hub through its Messenger.
 */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new MessengerSupplier(this).get();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BinderSupplier(this).get();
    }
}
