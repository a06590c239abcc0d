/*
 * Tests the event path from the experiment manager and EventUploader into the uploader's pending
 * counter. It covers sequence numbers, timestamps, session and attribute stamps, the capacity
 * limit, gap events, user id events, pause, stop and type filtering. Each test queues events
 * through the uploader or the manager and then calls events(). events() waits for the session
 * thread to drain before it copies the pending list, so the assertions see every earlier post.
 * setUp takes the core and the uploader that TestApp's start created.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An app's event reaches EventUploader and RequestQueue; it is sequenced, timestamped, stamped and counted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EventQueueTest {
    private ApptimizeCore core;
    private EventUploader uploader;

    @Before
    public void setUp() {
        core = Apptimize.getCore();
        uploader = core.eventUploader;
    }

    // Runs after everything already posted to the queue's session thread.
    private List<Event> events() throws InterruptedException {
        // The latch is counted down by a task submitted after all earlier ones, so waiting on it
        // means the session thread reached this point.
        final CountDownLatch done = new CountDownLatch(1);
        uploader.sessionStore.submit(new InstrumentationCounter() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Ten seconds bounds the wait, so a stuck session thread fails the test here instead of
        // hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The copy is taken under the counter's lock, so a later append can't change the list
        // being asserted.
        synchronized (uploader.counter) {
            return new ArrayList<Event>(uploader.counter.pending);
        }
    }

    @Test
    public void attributesAreReadWhileAnotherThreadSetsOne() {
        Map<String, Object> plan = new HashMap<String, Object>();
        plan.put("plan", "gold");
        plan.put("tier", "2");
        // Two attributes exist before the read, so the filter sees at least one entry and starts
        // the writer.
        core.attributeMap.putAll(KeyScope.CUSTOM, plan);
        final Thread writer = new Thread(() -> core.attributeMap.putAll(KeyScope.CUSTOM,
                Collections.<String, Object>singletonMap("late", "added")));
        // The predicate keeps every entry. On its first call it starts the writer and waits for it
        // to finish, so the write lands in the middle of the iteration.
        Map<String, Object> read = core.attributeMap.filter(entry -> {
            if (writer.getState() == Thread.State.NEW) { // at the first entry the app sets another attribute
                writer.start();
                try {
                    writer.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return true;
        });
        // The result holds the two earlier values but not late, so filter returns what existed
        // when it began and the concurrent write doesn't disturb it.
        assertTrue(read.containsValue("gold") && read.containsValue("2") && !read.containsValue("added"));
    }

    @Test
    public void eventsAreSequencedTimestampedAndStamped() throws Exception {
        core.attributeMap.putAll(KeyScope.CUSTOM, Collections.<String, Object>singletonMap("plan", "gold"));
        // the manager's event entry points: a value event and a plain one
        core.experimentManager.track("purchase", 3.0);
        core.experimentManager.track("purchase");
        List<Event> events = events();
        assertEquals(2, events.size());
        Event first = events.get(0);
        Event second = events.get(1);
        assertEquals(ConfigHost.EVENT, first.kind);
        assertEquals("purchase", first.data.get("name"));
        // Sequence numbers start at 1 and rise by one per event.
        assertEquals(1L, first.sequence);
        assertEquals(2L, second.sequence);
        // The second timestamp is exactly one past the first, so events queued close together get
        // distinct, ordered timestamps.
        assertEquals(first.time, first.timestamp);
        assertEquals(first.timestamp + 1, second.timestamp);
        // Each event carries the tracker's session id and a snapshot of the attributes equal to a
        // full query of the map.
        assertEquals(core.clientConfig.getTracker().getSessionId(), first.sessionId);
        assertEquals(core.attributeMap.filter(AttributeMap.createQuery()), first.attributes);
        assertTrue(first.attributes.containsValue("gold"));
        // The JSON form round-trips: the static readers recover the sequence, the timestamp
        // (returned as the id) and the attributes.
        assertEquals(1L, Event.sequenceNumberOf(first.toJson()));
        assertEquals(first.timestamp, Event.getId(first.toJson()));
        assertEquals(first.attributes, Event.attributesOf(first.toJson()));
    }

    @Test
    public void theQueueStopsAtAThousandWithOneCapacityEvent() throws Exception {
        // Of 1005 events, e0 to e998 are kept (999 events). A capacity event with count 999 fills
        // slot 1000, and the remaining six are dropped.
        for (int i = 0; i < 1005; i++) {
            uploader.queueEvent("e" + i, EventData.EXPLICIT, null);
        }
        List<Event> events = events();
        assertEquals(1000, events.size());
        Event last = events.get(999);
        assertEquals(ConfigHost.CAPACITY, last.kind);
        assertEquals(999, last.data.get("count"));
        assertEquals("e998", events.get(998).data.get("name"));
    }

    @Test
    public void aStaleEventIsPrecededByAGapEvent() throws Exception {
        long t = 10000000L;
        // The first event sits at t. The second is given a time 120000 earlier, behind the
        // expected next timestamp of t+1.
        uploader.dispatch(LoggerBuilder.create().setEventName("new").setMaxAge(t), FlushMode.NORMAL);
        uploader.dispatch(LoggerBuilder.create().setEventName("old").setMaxAge(t - 120000L), FlushMode.NORMAL);
        List<Event> events = events();
        assertEquals(3, events.size());
        // A gap event is inserted between the two. It records expected t+1 and actual t-120000 and
        // takes the actual time as its own timestamp.
        Event gap = events.get(1);
        assertEquals(ConfigHost.GAP, gap.kind);
        assertEquals(t + 1, gap.data.get("expected"));
        assertEquals(t - 120000L, gap.data.get("actual"));
        assertEquals(t - 120000L, gap.timestamp);
        // The stale event follows the gap one unit later. The gap took sequence 2, which leaves 3
        // for the stale event.
        assertEquals(t - 119999L, events.get(2).timestamp);
        assertEquals(3L, events.get(2).sequence);
    }

    @Test
    public void aNewUserIdIsLoggedAndStampsLaterEvents() throws Exception {
        // The pending list holds a VERSION_SET event with u1, then a VERSION_CLEAR event with no
        // version, then the queued event stamped u1.
        uploader.setUserId("u1");
        uploader.queueEvent("after", EventData.EXPLICIT, null);
        uploader.setUserId("u1");
        List<Event> events = events();
        assertEquals(3, events.size());
        assertEquals(ConfigHost.VERSION_SET, events.get(0).kind);
        assertEquals("u1", events.get(0).data.get(Event.VERSION));
        assertEquals(ConfigHost.VERSION_CLEAR, events.get(1).kind);
        assertNull(events.get(1).data.get(Event.VERSION));
        assertEquals("u1", events.get(2).version);
    }

    @Test
    public void pauseHoldsTheQueueUntilStartAndAStoppedQueueTakesNothing() throws Exception {
        // While the uploader is paused, the held event doesn't reach the counter; the sleep gives
        // the session thread time to act, so a count of zero shows the event was held.
        uploader.pause();
        uploader.queueEvent("held", EventData.EXPLICIT, null);
        Thread.sleep(300);
        assertEquals(0, uploader.counter.getCount());
        // start releases the held event into the counter.
        uploader.start();
        assertEquals(1, events().size());
        // After flush the queue takes nothing more: dropped never appears and the count stays at
        // one.
        uploader.flush();
        uploader.queueEvent("dropped", EventData.EXPLICIT, null);
        assertEquals(1, events().size());
    }

    @Test
    public void deferredEventsWaitForTheAllowedTypes() throws Exception {
        // The uploader is stopped before any allowed types are set, so the screen event, the
        // explicit event and the clear are deferred instead of counted.
        uploader.stop();
        uploader.queueEvent("screen", EventData.SCREEN, null);
        uploader.queueEvent("explicit", EventData.EXPLICIT, null);
        uploader.queueClear();
        assertEquals(0, events().size());
        // Setting the filter to EXPLICIT releases the deferred events. The screen event is
        // dropped, explicit gets sequence 1 because nothing before it was counted, and the clear
        // follows.
        uploader.setFilters(Collections.singleton(EventData.EXPLICIT));
        List<Event> events = events();
        assertEquals(2, events.size());
        assertEquals("explicit", events.get(0).data.get("name"));
        assertEquals(1L, events.get(0).sequence);
        assertEquals(ConfigHost.CLEAR, events.get(1).kind);
    }
}
