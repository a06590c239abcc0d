/*
 * Finds the experiment manager's AnalyticsTrackers by reading its declared fields reflectively. It
 * then checks the list's size and the exact class at each position, and that forwarding events to
 * each unavailable tracker throws nothing.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The experiment manager's tracker list, made by the start, holds the two reflective
 * trackers. Their analytics classes have hidden names (""), so neither finds a target: each says it is not
 * available, and a forwarded event goes nowhere, without failing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AnalyticsTrackersTest {

    @Test
    public void theManagersTrackersHaveNoTargetAndForwardNothing() throws Exception {
        ExperimentManager manager = Apptimize.getCore().experimentManager;
        AnalyticsTrackers trackers = null;
        // Every declared field is opened and read; if several held an AnalyticsTrackers, the last
        // one found would be used.
        for (Field field : ExperimentManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(manager) instanceof AnalyticsTrackers) {
                trackers = (AnalyticsTrackers) field.get(manager);
            }
        }
        assertNotNull(trackers);
        assertEquals(2, trackers.size());
        // getClass equality rejects subclasses, so index 0 must be exactly the sink and index 1
        // exactly the reflective tracker.
        assertEquals(ReflectiveEventSink.class, trackers.get(0).getClass());
        assertEquals(ReflectiveAnalyticsTracker.class, trackers.get(1).getClass());
        for (AnalyticsTracker tracker : trackers) {
            assertFalse(tracker.isAvailable());
            // No assertion follows these calls: the test passes as long as neither call throws on
            // an unavailable tracker.
            tracker.trackEvent("participated", Collections.singletonMap("test", "variant"));
            tracker.trackEventArray("active", new String[]{"testvariant"});
        }
    }
}
