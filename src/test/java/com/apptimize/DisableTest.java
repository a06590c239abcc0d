/*
 * Drives the library's disable path under Robolectric in three ways: a local disable call, server
 * metadata whose lists name the device, and a lifecycle callback guarded by the state store. The
 * state store's enabled flag marks the guard as engaged: while it is true, the config is stopped,
 * the scheduler is off, and guarded callbacks are skipped.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DisableTest {

    @Test
    public void disableStopsTheGuardedPartsAndSurvivesARestart() {
        // Runs everything pending on the main looper before the core is read.
        shadowOf(Looper.getMainLooper()).idle();
        ApptimizeCore core = Apptimize.getCore();
        final AtomicInteger stops = new AtomicInteger();
        // Counts how often the client config runs its listeners during disable; exactly one run is
        // expected.
        core.clientConfig.addListener(new InstrumentationCounter() {
            @Override
            public void run() {
                stops.incrementAndGet();
            }
        });

        ServiceHost.bind(RuntimeEnvironment.getApplication()); // disable() sends the disconnect to the hub
        Apptimize.disable();

        assertEquals(1, stops.get());
        assertFalse(core.clientConfig.isStarted());
        assertFalse(core.clientConfig.getScheduler().isEnabled());
        assertTrue(Apptimize.callGuard.isEnabled());
        // Bringing an activity up after disable does not move the core into the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(core.isForeground());

        Application app = RuntimeEnvironment.getApplication();
        TestApp.restart();
        Apptimize.setup(app, TestApp.APP_KEY);
        // The disabled state survives a restart: the new core's state store still reports it, its
        // scheduler stays off, and a new activity does not bring it to the foreground.
        ApptimizeCore restarted = Apptimize.getCore();
        assertTrue(restarted.stateStore.isEnabled());
        assertFalse(restarted.clientConfig.getScheduler().isEnabled());
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(restarted.isForeground());

        // While the guard is engaged, a new setup is refused.
        TestApp.setStatic(Apptimize.class, "instance", null);
        Apptimize.setup(app, TestApp.APP_KEY);
        assertEquals(null, Apptimize.getCore());
    }

    /** The store hands the listeners metadata whose allow and block lists hold the device (the lists' keys are hidden: ""). */
    private static void receiveLists(ConfigStore store, String device) {
        try {
            // An HttpURLConnection with no URL and empty connect and disconnect lets handleSuccess
            // run without any network.
            store.handleSuccess(new JSONObject().put("", new JSONArray().put(device)), new HttpURLConnection(null) {
                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            }, "");
        } catch (JSONException e) {
            // then ExperimentConfig.fromJson reads an int under the same hidden key: such metadata makes no config
        }
    }

    @Test
    public void serverAllowListHoldingThisDeviceStopsTheRunningLibrary() {
        shadowOf(Looper.getMainLooper()).idle();
        ApptimizeCore core = Apptimize.getCore();
        // A list naming some other device leaves the guard off and the library started.
        receiveLists(core.configStore, "another device");
        assertFalse(core.stateStore.isEnabled());
        assertTrue(core.clientConfig.isStarted());

        receiveLists(core.configStore, CommonUtils.getTag()); // this device's tag is a hidden string too
        // Once a list holds this device's tag, the guard is on, the config stops and its scheduler
        // is off.
        assertTrue(core.stateStore.isEnabled());
        assertFalse(core.clientConfig.isStarted());
        assertFalse(core.clientConfig.getScheduler().isEnabled());
    }

    @Test
    public void guardedCallbackReachesItsDelegateOnlyWhileTheGuardIsOff() {
        ApptimizeCore core = Apptimize.getCore();
        final AtomicInteger calls = new AtomicInteger();
        LifecycleCallbacks counting = new LifecycleCallbacks() {
            @Override
            public void onLifecycle() {
                calls.incrementAndGet();
            }

            @Override
            public void onActivityLifecycle(Activity activity) {
                calls.incrementAndGet();
            }
        };
        // Wrapping the counting callbacks in GuardedLifecycleCallback makes each call depend on
        // the state store's flag at the moment it happens.
        core.lifecycleManager.addCallbacks(new GuardedLifecycleCallback(core.stateStore, counting));
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // Setup, pause and stop of one activity reach the delegate twice while the flag is off.
        assertEquals(2, calls.get());

        // With the flag set to true, a second activity run adds nothing, so the count stays at 2.
        core.stateStore.setEnabled(true);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(2, calls.get());
    }
}
