package com.apptimize;

import android.os.Message;

class DisconnectTask extends InstrumentationCounter {
    final ServiceBridge bridge;
    final Message msg;

    DisconnectTask(ServiceBridge paramServiceBridge, Message paramMessage) {
        this.bridge = paramServiceBridge;
        this.msg = paramMessage;
    }

    @Override
    public void run() {
        ServiceBridge.access$900(this.bridge, this.msg);
    }
}
