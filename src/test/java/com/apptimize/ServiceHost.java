/*
 * Hosts an ApptimizeService under Robolectric's service controller on each bind call and registers
 * its binder with the shadow application, so any later bindService for that component connects to
 * this instance. drainUntil is the waiting loop tests use for effects that need both the main
 * looper and background threads to run.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: hosts ApptimizeService under Robolectric's service controller, so that the ServiceBridges of the
 * (simulated) processes bind to it. Call it after the setup, and before a test idles the main looper once
 * something has sent to the service: else Robolectric connects with no binder.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    static ApptimizeService bind(Application app) {
        // create() and bind() run the service's onCreate and onBind through the controller. The
        // binder registered below comes from a further onBind call with an explicit intent for the
        // same component.
        ServiceController<ApptimizeService> controller = Robolectric.buildService(ApptimizeService.class).create().bind();
        Intent intent = new Intent(app, ApptimizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                controller.get().onBind(intent));
        // Returns the hosted service; callers may ignore it.
        return controller.get();
    }

    /** Idles the main looper (where bindings connect) until the condition holds; the hub and the clients run on their own threads. */
    static boolean drainUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds. A condition that already holds returns true without idling; a
        // timeout or an interrupt returns false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Idling runs everything queued on the main looper, which is where bindings connect.
            // The 5 ms sleep gives the background threads time to act before the condition is
            // checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
