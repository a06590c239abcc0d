/*
 * Follows an event from EventUploader.queueRequest through the session store into the event store,
 * then an upload's answer back, in a runtime where the event store cannot open its database. Every
 * store call that needs the database throws StringIndexOutOfBoundsException. The test checks that
 * the queued event stays in the uploader's in-memory counter at each step. Marker tasks submitted
 * to the session store and to Scheduling.scheduler act as barriers before each check.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The store and the upload, from the start. With the hidden strings the database name is "", which
 * Context.getDatabasePath rejects: no transaction opens, so the pending events stay in memory and the upload stops
 * when it reads them from the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StoreAndUploadTest {

    /**
     * Runs post, then queues a countdown on Scheduling.scheduler and waits up to 10 seconds for
     * it. That makes it a barrier behind whatever was queued on the scheduler before it.
     */
    private static void drain(Runnable post) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        post.run();
        Scheduling.scheduler.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Passes only if r throws StringIndexOutOfBoundsException. A normal return reaches fail(),
     * whose AssertionError is not caught here, and any other exception propagates.
     */
    private static void expectNoDatabase(Runnable r) {
        try {
            r.run();
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
            // Context.getDatabasePath("")
        }
    }

    @Test
    public void theStoreAndTheUploadStopAtTheDatabaseName() throws Exception {
        final ApptimizeCore core = Apptimize.getCore();
        final DataStore store = core.eventDatabase.getStore();
        // getStore hands back the same instance each time; the SECONDARY DatabaseHelper is the
        // core's event database, and the state database has a store of its own.
        assertSame(store, core.eventDatabase.getStore());
        assertSame(core.eventDatabase, DatabaseHelper.getInstance(core.context, Environment.SECONDARY, null));
        assertNotSame(store, core.stateDatabase.getStore());
        expectNoDatabase(store::openSession);
        expectNoDatabase(store::getEventQueue);

        final EventUploader uploader = core.eventUploader;
        final CountDownLatch queued = new CountDownLatch(1);
        uploader.queueRequest("user", Collections.<String, Object>singletonMap("a", 1));
        // The marker runs on the session store after the queued request, and the await waits for
        // it.
        uploader.sessionStore.submit(new InstrumentationCounter() {
            @Override
            public void run() {
                queued.countDown();
            }
        });
        assertTrue(queued.await(10, TimeUnit.SECONDS));
        // FlushMode.IMMEDIATE: the write was tried at once, failed, and the event is kept
        drain(() -> { });
        // The one event kept is the attribute change caused by the "user" request.
        assertEquals(1, uploader.counter.getCount());
        assertEquals(ConfigHost.ATTRIBUTES_CHANGED, uploader.counter.pending.get(0).kind);

        expectNoDatabase(uploader::loadPending);
        expectNoDatabase(uploader::hasPending);
        // The manager's upload: without metadata there is no record (nor endpoints): it returns before the store.
        assertNull(core.experimentManager.getCurrentRecord());
        core.experimentManager.uploadResults();

        // An upload's answer: the sent events cannot be deleted, so no response entry is logged either.
        final JSONObject sent = uploader.counter.pending.get(0).toJson();
        // openConnection does not connect; the connection object is only handed to upload.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/").openConnection();
        final CountDownLatch answered = new CountDownLatch(1);
        uploader.upload(Collections.singletonList(sent), connection);
        // A marker after the upload's work on the session store.
        uploader.sessionStore.submit(new InstrumentationCounter() {
            @Override
            public void run() {
                answered.countDown();
            }
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The sent event is still counted, because the store could not delete it.
        assertEquals(1, uploader.counter.getCount());
    }
}
