package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class CreateManagerTask
        extends
            InstrumentationCounter {
    final Context ctx;
    final Context appCtx;
    final AtomicReference managerReference;

    CreateManagerTask(Context c, Context appCtx, AtomicReference r) {
        this.ctx = c;
        this.appCtx = appCtx;
        this.managerReference = r;
    }

    @Override
    public void run() {
        LifecycleManager manager = new LifecycleManager((Application) this.appCtx,
                this.ctx.getClassLoader());
        managerReference.set(manager);
    }
}
