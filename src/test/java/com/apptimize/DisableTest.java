package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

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
        shadowOf(Looper.getMainLooper()).idle();
        ApptimizeCore core = Apptimize.getCore();
        final AtomicInteger stops = new AtomicInteger();
        core.clientConfig.addListener(new InstrumentationCounter() {
            @Override
            public void run() {
                stops.incrementAndGet();
            }
        });

        Apptimize.disable();

        assertEquals(1, stops.get());
        assertFalse(core.clientConfig.isStarted());
        assertFalse(core.clientConfig.getScheduler().isEnabled());
        assertTrue(Apptimize.callGuard.isEnabled());
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(core.isForeground());

        Application app = RuntimeEnvironment.getApplication();
        TestApp.restart();
        Apptimize.setup(app, TestApp.APP_KEY);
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
        core.lifecycleManager.addCallbacks(new GuardedLifecycleCallback(core.stateStore, counting));
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(2, calls.get());

        core.stateStore.setEnabled(true);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(2, calls.get());
    }
}
