/*
 * Tests the live link to the dashboard. The link connects only while an activity is in the
 * foreground, sends messages wrapped in an envelope, and drops its connection when the app goes to
 * the background. It also resets at once on a message of a type it doesn't recognise. startPaired
 * marks the app debuggable, clears the debuggable value held on AppUtils and restarts the library
 * with the dashboard's endpoint. stop shuts the link, closes the dashboard and undoes both
 * changes, so later tests see a normal app.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LiveLinkTest {
    private DashboardStandIn dashboard;
    private ApptimizeCore core;

    @Before
    public void startPaired() throws Exception {
        dashboard = new DashboardStandIn();
        Context app = RuntimeEnvironment.getApplication();
        // a debuggable app skips the pairing, as the code checks (the stored skip flags' keys are hidden strings and
        // share the key "" with the enabled guard, so storing one would switch the library off)
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The static value is cleared so that the restarted start reads the new debuggable flag.
        TestApp.setStatic(AppUtils.class, "debuggable", null);
        TestApp.restart();
        Apptimize.setup(app, TestApp.APP_KEY, new ApptimizeOptions().setDashboardUrl(dashboard.endpoint()));
        core = Apptimize.getCore();
    }

    @After
    public void stop() throws Exception {
        core.liveLink.shutdown();
        dashboard.close();
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        TestApp.setStatic(AppUtils.class, "debuggable", null);
    }

    /**
     * Polls every 20 ms for up to 10 seconds; a condition still false at the deadline fails the
     * test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void pairedLinkRunsOnlyUnpausedAndShutdownStopsItForGood() throws Exception {
        assertTrue(core.pairingManager.isEnabled());
        // Pairing finishes, but with no activity started the link stays disconnected, as the sleep
        // and the check show.
        assertTrue(core.pairingManager.finishPairing());
        Thread.sleep(300);
        assertFalse(dashboard.isConnected());

        // Starting an activity brings the app to the foreground, which lets the link connect.
        Robolectric.buildActivity(Activity.class).setup();
        await(core.liveLink::isReady);
        core.liveLink.sendMessage(new JSONObject().put("k", 1));
        // the envelope's two keys are hidden strings (""), so the second put replaces the first
        assertEquals("{\"\":{\"k\":1}}", dashboard.nextMessage(5000));

        // After shutdown, unpausing doesn't bring the link back, so shutdown is final.
        core.liveLink.shutdown();
        await(() -> !core.liveLink.isReady());
        core.liveLink.setPaused(false);
        Thread.sleep(300);
        assertFalse(core.liveLink.isReady());
    }

    @Test
    public void theLinkStopsInTheBackgroundAndComesBackOnAResume() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(core.liveLink::isReady);
        // Pausing and stopping the only activity puts the app in the background, and the link must
        // lose both its ready state and its connection.
        activity.pause().stop();
        await(() -> !core.liveLink.isReady() && !dashboard.isConnected());
        activity.start().resume();
        await(core.liveLink::isReady);
    }

    @Test
    public void aMessageOfAnUnknownTypeIsWarnedOfAndResetsTheLinkAtOnceWhileQueuedMessagesWait() throws Exception {
        final AtomicReference<ResponseHandler> sender = new AtomicReference<ResponseHandler>();
        // register hands over the sender, which the test keeps so it can queue a message before
        // the reset.
        core.liveLink.register(sender::set);
        Robolectric.buildActivity(Activity.class).setup();
        await(core.liveLink::isReady);
        // The connection count is taken before the reset, so a higher count later proves a new
        // connection was made.
        int connections = dashboard.connections();

        // q is queued; the next message the dashboard receives is k:2, so q is still waiting after
        // the reset.
        sender.get().send(new JSONObject().put("q", 1));
        // every message type is a hidden string (""), so a type "any" matches none and takes the last branch: a warning,
        // then a reset; the "connected" type that would send the queue is never reached
        long sent = System.currentTimeMillis();
        dashboard.send("{\"\":\"any\"}");
        await(() -> dashboard.connections() > connections && core.liveLink.isReady());
        // The new connection came sooner than RECONNECT_DELAY_MS, so an unknown type resets the
        // link without that delay.
        assertTrue(System.currentTimeMillis() - sent < MessageSender.RECONNECT_DELAY_MS);
        core.liveLink.sendMessage(new JSONObject().put("k", 2));
        assertEquals("{\"\":{\"k\":2}}", dashboard.nextMessage(MessageSender.RECONNECT_DELAY_MS));
        // The warning logs the whole raw message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.WARN && log.msg.equals("{\"\":\"any\"}")));
    }
}
