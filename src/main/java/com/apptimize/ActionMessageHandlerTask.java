/*
 * Runs one Message for a MessageRouter and picks by msg.what which method of the router's owner to
 * call: 1 handles a schedule update, 2 a value report, 4 signals binding, 3 starts or stops the
 * listener, and 5 marks the owner stopped and disables Apptimize. Any other code goes to
 * MessageRouter.handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class ActionMessageHandlerTask extends InstrumentationCounter {
    final Message msg;
    final MessageRouter router;

    ActionMessageHandlerTask(MessageRouter router, Message msg) {
        this.router = router;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The flag is read once, so every case in this run sees the same value.
        int flag = RuntimeFlags.controlFlag;
        // While the control flag is set, each handled case falls through to the next one
        switch (this.msg.what) {
            case 1:
                this.router.owner.handleScheduleUpdate(this.msg);
                if (flag == 0) {
                    return;
                }
            case 2:
                this.router.owner.handleValueReport(this.msg);
                if (flag == 0) {
                    return;
                }
            case 4:
                this.router.owner.onBound();
                if (flag == 0) {
                    return;
                }
            case 3:
                // With no listener, message 3 ends here even when the flag would let it fall
                // through to case 5.
                if (this.router.owner.listener == null) {
                    return;
                }
                // arg1 picks the action. For example, arg1 = 1 calls start() and, with the flag at
                // 0, returns before stop(), while arg1 = 0 calls only stop().
                if (this.msg.arg1 != 0) {
                    this.router.owner.listener.start();
                    if (flag == 0) {
                        return;
                    }
                }
                this.router.owner.listener.stop();
                if (flag == 0) {
                    return;
                }
            case 5:
                // stopped is set before Apptimize.disable() runs, so the owner already reads as
                // stopped during that call.
                this.router.owner.stopped = true;
                Apptimize.disable();
                if (flag == 0) {
                    return;
                }
                MessageRouter.handleUnknown(this.router, this.msg);
                break;
            default:
                MessageRouter.handleUnknown(this.router, this.msg);
                break;
        }
    }
}
