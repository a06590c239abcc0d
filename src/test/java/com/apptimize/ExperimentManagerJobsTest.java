/*
 * Drives the experiment manager that the start created, through its public hop, its listeners, its
 * readers and its helper stores. Most tests change state and then wait on the task runner, the
 * background scheduler and the main looper, so that work posted to each has run before the
 * assertions; settle bundles those three waits. Tests that submit a config go through
 * untilTheMissingBridge, because processing ends with a NullPointerException after the state is
 * stored; they assert on the stored state afterwards. The last tests build the stores and a
 * manager directly to check their bookkeeping on its own.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The experiment manager's work, driven through the objects the start creates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ExperimentManagerJobsTest {

    /**
     * Every test uses the one manager the start made; a null here means the start did not create
     * one.
     */
    private static ExperimentManager manager() {
        ExperimentManager manager = Apptimize.getCore().getExperimentManager();
        assertNotNull(manager);
        return manager;
    }

    // The public hop sets the customer user id on the manager, and an unchanged id changes nothing
    @Test
    public void customerUserIdReachesTheManagerThroughThePublicHop() {
        ExperimentManager manager = manager();
        Apptimize.setCustomerUserId("user-2");
        // setCustomerUserId posts its work; waiting for an empty task lets that earlier work
        // finish before the read.
        TaskRunner.runAndWait(new EmptyTask());
        assertEquals("user-2", manager.getCustomerUserId());

        // null clears the id on the manager as well.
        Apptimize.setCustomerUserId(null);
        TaskRunner.runAndWait(new EmptyTask());
        assertNull(manager.getCustomerUserId());
    }

    // With no metadata the readers answer the app's defaults, and participation tells no listener
    @Test
    public void readersAnswerTheDefaultWhenTheLibraryHasNoValue() {
        ExperimentManager manager = manager();
        final List<String> runs = new ArrayList<>();
        manager.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                runs.add(experimentName);
            }
        });
        // With no state, each reader returns the default passed as its first argument.
        assertEquals(Integer.valueOf(7), new IntVariableReader(7, "count", null).get());
        assertEquals("blue", new StringVariableReader("blue", "colour", null).get());
        // Participating on a variable that no test gives a value must not call the run listener,
        // even after the runner and the main looper have drained.
        manager.participate("count");
        TaskRunner.runAndWait(new EmptyTask());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runs.isEmpty());
    }

    // The metadata state is computed from the fetch steps and told to the listeners once
    @Test
    public void metadataStateListenersHearEachChangeOnce() {
        ExperimentManager manager = manager();
        final List<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> heard = new ArrayList<>();
        manager.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
                heard.add(flags);
            }

            @Override
            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
            }
        });
        // DOWNLOADING together with OUTDATED maps to REFRESHING alone.
        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.REFRESHING),
                manager.toMetadataStateFlags(EnumSet.of(FetchState.DOWNLOADING, FetchState.OUTDATED)));
        // The same set is reported twice and then the empty set; the repeat should add no entry to
        // heard.
        manager.onFetchStateChanged(EnumSet.of(FetchState.DOWNLOADING, FetchState.OUTDATED));
        manager.onFetchStateChanged(EnumSet.of(FetchState.DOWNLOADING, FetchState.OUTDATED));
        manager.onFetchStateChanged(EnumSet.noneOf(FetchState.class));
        shadowOf(Looper.getMainLooper()).idle();
        // the start's own fetch reports too; each change is told once, so no two in a row are the same
        assertTrue(heard.toString(), heard.contains(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.REFRESHING)));
        assertTrue(heard.toString(), heard.contains(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE)));
        // No two neighbouring entries are equal, which proves repeats are dropped even though the
        // start's own fetch adds entries the test can't predict.
        for (int i = 1; i < heard.size(); i++) {
            assertTrue(heard.toString(), !heard.get(i).equals(heard.get(i - 1)));
        }
    }

    // Test 7 holds variants 70 (blue, buckets 0-4) and 71 (red, 5-9); user-1's bucket is 5, user-2's is 1.
    // Each user's enrollment, run listeners and test info name the variant whose values the state holds, and
    // forcing the other variant unenrolls the one and enrolls the other.
    @Test
    public void listenersAndTestInfoNameTheVariantTheStateHolds() throws Exception {
        final ExperimentManager manager = manager();
        final List<String> heard = new ArrayList<>();
        manager.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("enrolled " + info.getEnrolledVariantName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + info.getEnrolledVariantName());
            }
        });
        manager.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                heard.add("run " + variantName);
            }
        });
        manager.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun firstRun) {
                heard.add("test run " + info.getEnrolledVariantName());
            }
        });
        // The one allocation holds two payloads split by bucket range, and each payload gives
        // color its variant's value.
        final ExperimentConfig config = MetadataProcessTest.config(Collections.singletonList(
                new ConditionItem("seed", 10, Arrays.asList(MetadataProcessTest.payload(buckets("[0,4]"),
                        variant(70L, "blue")), MetadataProcessTest.payload(buckets("[5,9]"), variant(71L, "red"))))));
        // Each row holds the user id, the expected variant, the other variant, and the other
        // variant's id to force.
        String[][] users = {{"user-1", "red", "blue", "70"}, {"user-2", "blue", "red", "71"}};
        for (final String[] user : users) {
            // heard is cleared for each user so that each round's assertions see only that round's
            // callbacks.
            heard.clear();
            // the first user's config is submitted; a later customer id processes the config already there
            untilTheMissingBridge(() -> {
                manager.setCustomerUserId(user[0]);
                manager.submitRequest(config, "snapshot", "etag", true, null);
            });
            // The state can be read right after processing, before the listeners run, and the
            // reader answers the user's variant color.
            assertEquals(user[1], new StringVariableReader("none", "color", null).get());
            // Listener calls are posted, so they are checked only after settle.
            settle();
            assertTrue(heard.toString(), heard.containsAll(Arrays.asList("enrolled " + user[1], "run " + user[1],
                    "test run " + user[1])) && !heard.contains("enrolled " + user[2]));
            ApptimizeTestInfo info = manager.getTestInfo().get("exp");
            assertEquals(user[1], info.getEnrolledVariantName());
            // The reader call above counted as participation, which matches the run and test run
            // callbacks that were heard.
            assertTrue(info.userHasParticipated());

            heard.clear();
            // Forcing the other variant's id produces exactly two callbacks, unenroll then enroll,
            // in that order.
            untilTheMissingBridge(() -> manager.forceVariant(Long.valueOf(user[3])));
            settle();
            assertEquals(Arrays.asList("unenrolled " + user[1], "enrolled " + user[2]), heard);
            // Forced variants are cleared before the next user, so the next round starts from
            // bucketing and not from the forced choice.
            untilTheMissingBridge(manager::clearForcedVariants);
            settle();
        }
    }

    /**
     * Both variants belong to test 7 named exp. The variant name and the color are the same
     * string, so the names the listeners hear equal the color that is read.
     */
    private static ActionItem variant(long id, String color) {
        return new ActionItem(7L, "exp", id, color, color, 1, 0, null,
                Collections.singletonList(new Flags("color", color, null)));
    }

    private static AudienceSet buckets(String range) throws Exception {
        // The range string is parsed as a JSON array into one IntRange, which is the payload's
        // whole audience.
        return new AudienceSet(Collections.singletonList(IntRange.fromJson(new JSONArray(range))));
    }

    // processing runs to Sdk.persistState, which stores the state and posts its change, then stops: the
    // cross-process bridge is null (its method names are hidden)
    private static void untilTheMissingBridge(Runnable processing) {
        // Only a NullPointerException counts as the expected end. A normal return fails the test,
        // and any other exception propagates.
        try {
            processing.run();
            fail("the bridge is null");
        } catch (NullPointerException expected) {
        }
    }

    private static void settle() throws Exception {
        // Waits in turn for the background scheduler, the task runner and then the main looper, so
        // each later wait picks up work that the earlier stage posted.
        Scheduling.BACKGROUND.submit(new EmptyTask()).get();
        TaskRunner.runAndWait(new EmptyTask());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a manager made with custom and user attributes stores both
    @Test
    public void managerStoresTheCustomAndTheUserAttributes() {
        ApptimizeCore core = Apptimize.getCore();
        AttributeMap attributes = new AttributeMap();
        core.clientConfig.getScheduler().setEnabled(false); // as in the start, which makes the manager before it runs
        // Only the two singleton maps matter here: the first holds custom attributes and the
        // second user attributes, and both are written into the fresh attributes map during
        // construction.
        new ExperimentManager(new MetaMetaDataManager(core.stateDatabase, core.clientConfig, true), core.eventUploader,
                new ResultsTracker(), attributes, new Sampler(null), new AttributeRegistry(), new VariantStore(),
                null, null, null, null, null, new AttributeStore(null), core.appKey, core.appKey, null,
                Collections.<String, Object>singletonMap("plan", "gold"), Collections.<String, Object>singletonMap("age", 30),
                core.stateDatabase, core.eventDatabase, core.imageLoader, new ResultsPoster(Scheduling.scheduler),
                core.context, core.clientConfig, new Tracker(), true, true, false, false);
        assertEquals("gold", attributes.getValue(KeyScope.CUSTOM, "plan"));
        assertEquals(30, attributes.getValue(KeyScope.USER, "age"));
    }

    // cached events keep their entries while the allowed event types are not known yet (before the first processing)
    @Test
    public void cachedEventsKeepTheirEntriesBeforeTheAllowedTypesAreKnown() throws Exception {
        JSONObject data = new JSONObject().put("epurchase", 1);
        // Before any processing the allowed types are unknown, so filterEvents leaves the data's
        // entries in place.
        manager().filterEvents(Collections.singletonList(new JSONObject().put("", data))); // the event's data key is hidden ("")
        assertTrue(data.has("epurchase"));
    }

    // the first participation in a test's phase is a first run, the next one is not; a new phase is again
    @Test
    public void variantStoreTellsTheFirstRunOfEachPhase() {
        VariantStore store = new VariantStore();
        // markParticipated returns true only the first time for a test and phase pair. Phase 2 is
        // new for test 5, so it returns true again and the stored phase becomes 2.
        assertTrue(store.markParticipated(5L, 1));
        assertEquals(false, store.markParticipated(5L, 1));
        assertTrue(store.markParticipated(5L, 2));
        assertEquals(Integer.valueOf(2), store.getParticipationPhase(5L));
    }

    // results wait for upload until an upload carried their version
    @Test
    public void resultsTrackerKeepsTheUploadedVersion() {
        ResultsTracker tracker = new ResultsTracker();
        tracker.addEvent("tap", 1.0);
        PreviousResults results = tracker.getResults();
        // New results are newer than the uploaded version. Marking them uploaded sets the version
        // to their time, and any later change, here a participation, makes the results newer
        // again.
        assertTrue(results.getTime() > tracker.getUploadedVersion());
        tracker.markUploaded(results);
        assertEquals(results.getTime(), tracker.getUploadedVersion());
        tracker.recordParticipation(5L);
        assertTrue(tracker.getResults().getTime() > tracker.getUploadedVersion());
    }

    /**
     * An empty task used only as a marker: when it has run, the work queued before it has run too.
     */
    static class EmptyTask implements Runnable {
        @Override
        public void run() {
        }
    }
}
