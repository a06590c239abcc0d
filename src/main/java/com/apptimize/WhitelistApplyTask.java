/*
 * Makes sure the queue has a handler, then has it resend deferred requests, passing the given
 * whitelist set.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends InstrumentationCounter {

    final RequestQueue queue;
    final Set whitelist;

    WhitelistApplyTask(RequestQueue queue, Set whitelist) {
        this.queue = queue;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        RequestQueue.ensureHandler(queue);
        RequestQueue.resendDeferred(queue, whitelist);
    }

}
