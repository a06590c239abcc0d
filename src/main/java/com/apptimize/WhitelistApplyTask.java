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
        RequestQueue._access$100(queue);
        RequestQueue._access$1500(queue, whitelist);
    }

}
