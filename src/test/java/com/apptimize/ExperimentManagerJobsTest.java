package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The experiment manager's jobs, driven through the objects the start creates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ExperimentManagerJobsTest {

    private static ExperimentManager manager() {
        ExperimentManager manager = Apptimize.getCore().getExperimentManager();
        assertNotNull(manager);
        return manager;
    }

    // job 4: the public hop sets the customer user id on the manager, and an unchanged id changes nothing
    @Test
    public void customerUserIdReachesTheManagerThroughThePublicHop() {
        ExperimentManager manager = manager();
        Apptimize.setCustomerUserId("user-2");
        TaskRunner.runAndWait(new EmptyTask());
        assertEquals("user-2", manager.getCustomerUserId());

        Apptimize.setCustomerUserId(null);
        TaskRunner.runAndWait(new EmptyTask());
        assertNull(manager.getCustomerUserId());
    }

    // job 3: with no metadata the readers answer the app's defaults, and participation tells no listener
    @Test
    public void readersAnswerTheDefaultWhenTheLibraryHasNoValue() {
        ExperimentManager manager = manager();
        final List<String> runs = new ArrayList<>();
        manager.a(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                runs.add(experimentName);
            }
        });
        assertEquals(Integer.valueOf(7), new IntVariableReader(7, "count", null).get());
        assertEquals("blue", new StringVariableReader("blue", "colour", null).get());
        manager.participate("count");
        TaskRunner.runAndWait(new EmptyTask());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runs.isEmpty());
    }

    // job 1 (listener side): the metadata state is computed from the fetch steps and told to the listeners once
    @Test
    public void metadataStateListenersHearEachChangeOnce() {
        ExperimentManager manager = manager();
        final List<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> heard = new ArrayList<>();
        manager.a(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
                heard.add(flags);
            }

            @Override
            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
            }
        });
        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.REFRESHING),
                manager.c(EnumSet.of(FetchState.DOWNLOADING, FetchState.OUTDATED)));
        manager.onFetchStateChanged(EnumSet.of(FetchState.DOWNLOADING, FetchState.OUTDATED));
        manager.onFetchStateChanged(EnumSet.of(FetchState.DOWNLOADING, FetchState.OUTDATED));
        manager.onFetchStateChanged(EnumSet.noneOf(FetchState.class));
        shadowOf(Looper.getMainLooper()).idle();
        // the start's own fetch reports too; each change is told once, so no two in a row are the same
        assertTrue(heard.toString(), heard.contains(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.REFRESHING)));
        assertTrue(heard.toString(), heard.contains(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE)));
        for (int i = 1; i < heard.size(); i++) {
            assertTrue(heard.toString(), !heard.get(i).equals(heard.get(i - 1)));
        }
    }

    // the first participation in a test's phase is a first run, the next one is not; a new phase is again
    @Test
    public void variantStoreTellsTheFirstRunOfEachPhase() {
        VariantStore store = new VariantStore();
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
        assertTrue(results.getTime() > tracker.getUploadedVersion());
        tracker.markUploaded(results);
        assertEquals(results.getTime(), tracker.getUploadedVersion());
        tracker.recordParticipation(5L);
        assertTrue(tracker.getResults().getTime() > tracker.getUploadedVersion());
    }

    static class EmptyTask implements Runnable {
        @Override
        public void run() {
        }
    }
}
