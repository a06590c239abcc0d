/*
 * Runs on the given Looper's thread and hands each message to a HandleSessionMessageTask, run
 * through SafeRunner under ProcessMessenger's tag. Because super.handleMessage can't be called
 * from outside the subclass, the static handleUnknown lets that task fall back to the base Handler
 * behaviour for messages it doesn't recognise.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The hub's Handler: runs what the processes send to ApptimizeService (HandleSessionMessageTask).
 */
class LooperHandler extends Handler {
    final ProcessMessenger owner;

    LooperHandler(ProcessMessenger owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        SafeRunner.run(ProcessMessenger.logTag, new HandleSessionMessageTask(this, msg));
    }

    static void handleUnknown(LooperHandler handler, Message msg) {
        handler.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
