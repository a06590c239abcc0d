/*
 * Runs on the given Looper's thread and hands each message to an ActionMessageHandlerTask, run
 * through SafeRunner under ServiceBridge's tag. Because super.handleMessage can't be called from
 * outside the subclass, the static handleUnknown lets that task fall back to the base Handler
 * behaviour for messages it doesn't recognise.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * ServiceBridge's reply Handler: runs what the hub sends to this process (ActionMessageHandlerTask).
 */
class MessageRouter extends Handler {
    final ServiceBridge owner;

    MessageRouter(ServiceBridge owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        SafeRunner.run(ServiceBridge.TAG, new ActionMessageHandlerTask(this, msg));
    }

    static void handleUnknown(MessageRouter router, Message msg) {
        router.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
