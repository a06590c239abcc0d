/*
 * Defers one Message for a ServiceBridge: run() passes the bridge and the message to the static
 * ServiceBridge.sendMessage.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageTask extends InstrumentationCounter {
    final Message msg;
    final ServiceBridge bridge;

    DispatchMessageTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        ServiceBridge.sendMessage(this.bridge, this.msg);
    }
}
