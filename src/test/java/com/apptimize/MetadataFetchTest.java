/*
 * Tests the metadata fetch of the config store against a local HTTP server that each test scripts.
 * Setup starts the SDK pointed at the server's base URL and waits until the start-up fetch has
 * made one request and the store is back to PENDING. Only then does it register a listener that
 * queues every state change and every metadata delivery. Each test sets the server's next
 * response, starts a fetch (an activity coming to the foreground, refresh or reload), and reads
 * the queued states to learn how that fetch ended. Request counts always include the one start-up
 * request.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MetadataFetchTest {
    private MetadataServerStandIn server;
    private ConfigStore store;
    /**
     * The listener fills these from whatever thread the store notifies on. A blocking queue lets
     * the test thread wait with a timeout instead of polling shared fields.
     */
    private final BlockingQueue<EnumSet<StateFlag>> states = new LinkedBlockingQueue<EnumSet<StateFlag>>();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

    @Before
    public void startWithTheStandIn() throws Exception {
        server = new MetadataServerStandIn();
        TestApp.restart();
        Apptimize.setup(RuntimeEnvironment.getApplication(), TestApp.APP_KEY,
                new ApptimizeOptions().setServerUrl(server.baseUrl()));
        store = Apptimize.getCore().configStore;
        // the start's own fetch: it is over once a request was made and the store is no longer fetching
        long deadline = System.currentTimeMillis() + 10000;
        // Both conditions are needed. The request count can already be 1 while the fetch is still
        // running, and a listener added too early would queue the start-up fetch's own
        // transitions.
        while (!(server.requests().size() == 1 && store.getStates().equals(EnumSet.of(StateFlag.PENDING)))) {
            assertTrue("start-up fetch", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // The listener is registered after the wait, so the queues hold only what the test's own
        // fetch does.
        store.addListener(new ConfigStore.Listener() {
            @Override
            public void onMetadataReceived(JSONObject metadata, String urlsHash, String etag) {
                received.add(metadata);
            }

            @Override
            public void onStateChanged(EnumSet<StateFlag> current) {
                states.add(current);
            }
        });
    }

    @After
    public void stopTheStandIn() throws Exception {
        server.close();
    }

    /**
     * Skips queued states until one contains IN_PROGRESS, then skips until one that does not, and
     * returns that first post-fetch state. For example, a queue of A, then B with IN_PROGRESS,
     * then C returns C. If nothing arrives within 10 seconds, poll returns null and the contains
     * call throws NullPointerException, which fails the test.
     */
    private EnumSet<StateFlag> lastStateOfTheFetch() throws InterruptedException {
        EnumSet<StateFlag> state = states.poll(10, TimeUnit.SECONDS);
        while (!state.contains(StateFlag.IN_PROGRESS)) {
            state = states.poll(10, TimeUnit.SECONDS);
        }
        while (state.contains(StateFlag.IN_PROGRESS)) {
            state = states.poll(10, TimeUnit.SECONDS);
        }
        return state;
    }

    @Test
    public void foregroundFetchReachesTheServerAndTakesTheFailurePath() throws Exception {
        server.respond(200, "{}");
        // Robolectric's setup() drives the activity through create, start and resume; the test
        // relies on that reaching the foreground to start a fetch.
        Robolectric.buildActivity(Activity.class).setup();

        // the response's charset is a hidden string (""): reading the body fails, so a 200 ends as a failure
        assertEquals(EnumSet.of(StateFlag.PENDING), lastStateOfTheFetch());
        // the manager, joined by the start, shows the outcome: no longer refreshing, not up to date
        assertEquals(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class), Apptimize.getCore().experimentManager.getMetadataState());
        // Index 1, because index 0 is the start-up request recorded before the test began.
        assertEquals("GET /" + TestApp.APP_KEY + " HTTP/1.1", server.requests().get(1));
        assertNull(received.poll());
        assertNull(store.data.metadata);
    }

    @Test
    public void notModifiedCountsAsUpToDateAndAServerErrorDoesNot() throws Exception {
        server.respond(304, "");
        // refresh answers true for a 304 and leaves COMPLETE among the states; after a 500 it
        // answers false and the states fall back to PENDING.
        assertTrue(store.refresh());
        assertTrue(store.getStates().contains(StateFlag.COMPLETE));

        server.respond(500, "{}");
        assertFalse(store.refresh());
        assertFalse(store.getStates().contains(StateFlag.COMPLETE));
        assertTrue(store.getStates().contains(StateFlag.PENDING));
    }

    @Test
    public void reloadForgetsTheValidatorAndFetchesAgain() throws Exception {
        // Gives the store a validator, so the test can check that reload discards it.
        store.data.set(new JSONObject(), "\"v1\"", "h");
        store.reload();
        assertEquals(EnumSet.of(StateFlag.PENDING), lastStateOfTheFetch());
        assertNull(store.data.etag());
        // Two requests: the start-up fetch and the one reload made.
        assertEquals(2, server.requests().size());
    }
}
