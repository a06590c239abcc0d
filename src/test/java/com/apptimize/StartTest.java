/*
 * Checks what Apptimize.setup leaves behind in the test app. It covers a single core whose
 * scheduler, dispatcher and storage executor all run tasks, settings that survive a restart,
 * settings reads that answer their fallbacks, an activity passed to setup being attached, a second
 * setup being ignored, and stop listeners running once. Tests that need a fresh runtime call
 * TestApp.restart and then run setup themselves.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartTest {

    @Test
    public void setupBuildsAndStartsTheRuntime() throws Exception {
        ApptimizeCore core = Apptimize.getCore();
        assertNotNull(core);
        assertSame(core, Apptimize.instance);
        assertEquals(TestApp.APP_KEY, core.appKey);
        assertTrue(core.clientConfig.isStarted());
        assertTrue(core.clientConfig.getScheduler().isEnabled());
        // At start the scheduler is enabled while the state store is not.
        assertFalse(core.stateStore.isEnabled());

        // Counts down once from a background dispatcher task and once from the storage executor,
        // so passing the await proves both threads run work.
        final CountDownLatch ran = new CountDownLatch(2);
        core.clientConfig.getDispatcher().submitTask(Scheduling.BACKGROUND, new InstrumentationCounter() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        core.clientConfig.getStorage().execute(LogLevel.NORMAL, ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // the hook engine runs: the popup and dialog hooks look up their (hidden, "") method names and record failures
        Field reports = TaskExecutor.class.getDeclaredField("reports");
        reports.setAccessible(true);
        int hookFailures = 0;
        for (Object report : (Deque<?>) reports.get(core.clientConfig.getStorage())) {
            hookFailures += ((Object[]) report)[0] == LogLevel.HOOK_FAILURE ? 1 : 0;
        }
        assertEquals(2, hookFailures);
    }

    @Test
    public void preferencesReadBackAfterARestart() {
        // Written before the restart and read after a new setup, so the values must have been
        // persisted rather than held only by the old runtime.
        SettingsStore.getInstance().setString(RuntimeEnvironment.getApplication(), "k", "v");
        SettingsStore.getInstance().setLong(RuntimeEnvironment.getApplication(), "n", 7L);
        TestApp.restart();
        Apptimize.setup(RuntimeEnvironment.getApplication(), TestApp.APP_KEY);
        assertEquals("v", SettingsStore.getInstance().getString(RuntimeEnvironment.getApplication(), "k", null));
        assertEquals(7L, SettingsStore.getInstance().getLong(RuntimeEnvironment.getApplication(), "n", 0L));
    }

    @Test
    public void preferenceReadsAnswerTheFallbackWhenTheLockFails() {
        SettingsStore store = SettingsStore.getInstance();
        store.initStorage(RuntimeEnvironment.getApplication()); // the lock file's name is hidden: it opens the files directory
        // Each getter answers the fallback passed to it, for a boolean, a long and a string key.
        assertTrue(store.getBoolean(RuntimeEnvironment.getApplication(), "b", true));
        assertEquals(3L, store.getLong(RuntimeEnvironment.getApplication(), "n", 3L));
        assertEquals("f", store.getString(RuntimeEnvironment.getApplication(), "s", "f"));
    }

    @Test
    public void setupFromAnActivityAttachesIt() {
        // The activity is already resumed before the restart, so setup has to take it as the
        // current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestApp.restart();
        Apptimize.setup(activity, TestApp.APP_KEY);
        // Runs what setup posted to the main looper; without it, the check could run before the
        // activity is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, Apptimize.getCore().lifecycleManager.getResumedActivity());
    }

    @Test
    public void lifecycleManagerSeesTheActivityResume() {
        ApptimizeCore core = Apptimize.getCore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No setup call here: the lifecycle manager built at start-up tracks the resume through
        // its callbacks.
        assertSame(activity, core.lifecycleManager.getResumedActivity());
        assertTrue(core.isForeground());
    }

    @Test
    public void secondSetupLeavesTheFirstRuntime() {
        ApptimizeCore core = Apptimize.getCore();
        // A second setup with a different key is ignored; the same core and its original key
        // remain.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "another-key");
        assertSame(core, Apptimize.getCore());
        assertEquals(TestApp.APP_KEY, Apptimize.getCore().appKey);
    }

    @Test
    public void stopRunsTheListenersAndRefusesASecondStop() {
        ClientConfig config = Apptimize.getCore().clientConfig;
        final AtomicInteger stops = new AtomicInteger();
        config.addListener(new InstrumentationCounter() {
            @Override
            public void run() {
                stops.incrementAndGet();
            }
        });
        // Runs the listener once. The second stop throws IllegalStateException without running
        // listeners again; if it did not throw, the AssertionError below fails the test.
        config.stop();
        assertEquals(1, stops.get());
        try {
            config.stop();
        } catch (IllegalStateException expected) {
            assertEquals(1, stops.get());
            return;
        }
        throw new AssertionError();
    }
}
