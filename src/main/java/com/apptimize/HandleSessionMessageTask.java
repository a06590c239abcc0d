/*
 * Runs one Message for a LooperHandler and picks by msg.what: 1 dispatches it, 2 registers it, 3
 * sends it, 4 requests a lock, 5 releases, and 6 stops the handler's owner. Every other code,
 * including 0 and negative values, goes to LooperHandler.handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class HandleSessionMessageTask extends InstrumentationCounter {
    final Message msg;
    final LooperHandler handler;

    HandleSessionMessageTask(LooperHandler handler, Message message) {
        this.handler = handler;
        this.msg = message;
    }

    @Override
    public void run() {
        // The flag is read once per run, so all cases use the same value. With it at 0, exactly
        // one owner method runs for each code from 1 to 6.
        int flag = RuntimeFlags.controlFlag;
        // While the control flag is set, each handled case falls through to the next one
        switch (this.msg.what) {
            case 1:
                this.handler.owner.dispatchMessage(this.msg);
                if (flag == 0) {
                    return;
                }
            case 2:
                this.handler.owner.register(this.msg);
                if (flag == 0) {
                    return;
                }
            case 3:
                this.handler.owner.sendMessage(this.msg);
                if (flag == 0) {
                    return;
                }
            case 4:
                this.handler.owner.onRequestLock(this.msg);
                if (flag == 0) {
                    return;
                }
            case 5:
                this.handler.owner.onRelease(this.msg);
                if (flag == 0) {
                    return;
                }
            case 6:
                this.handler.owner.stop();
                if (flag == 0) {
                    return;
                }
                // Reached only after case 6 when the flag is set, so such a message also ends at
                // handleUnknown.
                LooperHandler.handleUnknown(this.handler, this.msg);
                break;
            default:
                LooperHandler.handleUnknown(this.handler, this.msg);
                break;
        }
    }
}
