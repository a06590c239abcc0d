package com.apptimize;

import android.os.Message;

class HandleMessageTask extends InstrumentationCounter {
    final Message msg;
    final ServiceBridge bridge;

    HandleMessageTask(ServiceBridge paramServiceBridge, Message paramMessage) {
        this.bridge = paramServiceBridge;
        this.msg = paramMessage;
    }

    @Override
    public void run() {
        ServiceBridge.access$900(this.bridge, this.msg);
    }
}
