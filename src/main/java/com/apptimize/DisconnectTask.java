/*
 * Wraps one Message so that ServiceBridge.sendMessage delivers it to the bridge when the task
 * runs.
 */
package com.apptimize;

import android.os.Message;

class DisconnectTask extends InstrumentationCounter {
    final ServiceBridge bridge;
    final Message msg;

    DisconnectTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        ServiceBridge.sendMessage(this.bridge, this.msg);
    }
}
