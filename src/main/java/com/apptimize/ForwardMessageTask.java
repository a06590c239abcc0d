/*
 * Wraps a Message and a ServiceBridge. When run, it forwards the message through the static
 * ServiceBridge.sendMessage with that bridge.
 */
package com.apptimize;

import android.os.Message;

class ForwardMessageTask extends InstrumentationCounter {
    final ServiceBridge bridge;
    final Message msg;

    ForwardMessageTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.msg = message;
    }

    @Override
    public void run() {
        ServiceBridge.sendMessage(this.bridge, this.msg);
    }
}
