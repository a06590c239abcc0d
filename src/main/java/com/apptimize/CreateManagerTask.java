/*
 * Builds a LifecycleManager from the application context and the class loader of the other
 * context. It publishes the manager through the AtomicReference so whoever queued the task can
 * read it after the run.
 */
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

    CreateManagerTask(Context ctx, Context appCtx, AtomicReference managerReference) {
        this.ctx = ctx;
        this.appCtx = appCtx;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        // The cast throws ClassCastException unless appCtx is an Application.
        LifecycleManager manager = new LifecycleManager((Application) this.appCtx,
                this.ctx.getClassLoader());
        managerReference.set(manager);
    }
}
