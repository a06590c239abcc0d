package com.apptimize;

import android.os.Message;

class ActionMessageHandlerTask extends InstrumentationCounter {
    final Message msg;
    final MessageRouter router;

    ActionMessageHandlerTask(MessageRouter paramMessageRouter, Message paramMessage) {
        this.router = paramMessageRouter;
        this.msg = paramMessage;
    }

    @Override
    public void run() {
        int flag = RuntimeFlags.controlFlag;
        // While the control flag is set, each handled case falls through to the next one
        switch (this.msg.what) {
            case 1:
                this.router.owner.handleConnect(this.msg);
                if (flag == 0) {
                    return;
                }
            case 2:
                this.router.owner.handleUpdate(this.msg);
                if (flag == 0) {
                    return;
                }
            case 4:
                this.router.owner.handleRefresh();
                if (flag == 0) {
                    return;
                }
            case 3:
                if (this.router.owner.session == null) {
                    return;
                }
                if (this.msg.arg1 != 0) {
                    this.router.owner.session.start();
                    if (flag == 0) {
                        return;
                    }
                }
                this.router.owner.session.stop();
                if (flag == 0) {
                    return;
                }
            case 5:
                this.router.owner.disabled = true;
                Apptimize.disable();
                if (flag == 0) {
                    return;
                }
                MessageRouter._access$801(this.router, this.msg);
                break;
            default:
                MessageRouter._access$801(this.router, this.msg);
                break;
        }
    }
}
