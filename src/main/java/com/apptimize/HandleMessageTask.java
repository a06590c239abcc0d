/*
 * Keeps one Message for a ServiceBridge and, in run(), gives both to the static
 * ServiceBridge.sendMessage.
 */
package com.apptimize;

import android.os.Message;

class HandleMessageTask extends InstrumentationCounter {
    final Message msg;
    final ServiceBridge bridge;

    HandleMessageTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.msg = message;
    }

    @Override
    public void run() {
        ServiceBridge.sendMessage(this.bridge, this.msg);
    }
}
