package com.apptimize;

import android.os.Message;

class HandleSessionMessageTask extends InstrumentationCounter {
    final Message msg;
    final LooperHandler handler;

    HandleSessionMessageTask(LooperHandler paramLooperHandler, Message paramMessage) {
        this.handler = paramLooperHandler;
        this.msg = paramMessage;
    }

    @Override
    public void run() {
        int flag = RuntimeFlags.controlFlag;
        // While the control flag is set, each handled case falls through to the next one
        switch (this.msg.what) {
            case 1:
                this.handler.owner.handleWorkerConnected(this.msg);
                if (flag == 0) {
                    return;
                }
            case 2:
                this.handler.owner.handleStateMessage(this.msg);
                if (flag == 0) {
                    return;
                }
            case 3:
                this.handler.owner.handleAssignMessage(this.msg);
                if (flag == 0) {
                    return;
                }
            case 4:
                this.handler.owner.handleEventMessage(this.msg);
                if (flag == 0) {
                    return;
                }
            case 5:
                this.handler.owner.handleDeviceMessage(this.msg);
                if (flag == 0) {
                    return;
                }
            case 6:
                this.handler.owner.handleTaskMessage();
                if (flag == 0) {
                    return;
                }
                LooperHandler._access$401(this.handler, this.msg);
                break;
            default:
                LooperHandler._access$401(this.handler, this.msg);
                break;
        }
    }
}
