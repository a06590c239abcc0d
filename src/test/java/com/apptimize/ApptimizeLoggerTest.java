/*
 * Checks how the logger filters messages by level and routes them to a log monitor, to Logcat as
 * captured by Robolectric's ShadowLog, or to both. setUp clears the captured logs and sets
 * WARNING. tearDown removes the monitor and leaves the level at VERBOSE.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeLoggerTest {
    private final List<String> seen = new ArrayList<String>();
    /**
     * The monitor records only the level and the message, for example ERROR e; tag and throwable
     * are dropped.
     */
    private final Apptimize.LogMonitor monitor = (level, tag, message, throwable) -> seen.add(level + " " + message);

    @Before
    public void setUp() {
        ShadowLog.clear();
        ApptimizeLogger.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
    }

    @After
    public void tearDown() {
        ApptimizeLogger.setLogMonitor(null, false);
        ApptimizeLogger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    @Test
    public void levelsAtOrAboveTheSetLevelReachMonitorAndLogcat() {
        ApptimizeLogger.setLogMonitor(monitor, false);
        ApptimizeLogger.errorForced("t", "e", new RuntimeException());
        ApptimizeLogger.warningForced("t", "w");
        ApptimizeLogger.infoForced("t", "i");
        ApptimizeLogger.debugForced("t", "d");

        // With WARNING set, info and debug are dropped even though they are forced. The two kept
        // messages also reach Logcat, because this monitor was added with false and so does not
        // replace it.
        assertEquals(List.of("ERROR e", "WARNING w"), seen);
        assertEquals(2, ShadowLog.getLogs().size());
    }

    @Test
    public void aReplacingMonitorKeepsMessagesOutOfLogcat() {
        ApptimizeLogger.setLogMonitor(monitor, true);
        ApptimizeLogger.errorForced("t", "e");
        ApptimizeLogger.verboseForced("t", "v");

        assertEquals(List.of("ERROR e"), seen);
        // Passing true makes the monitor replace Logcat, so nothing is captured there. Verbose is
        // below WARNING, so only ERROR e arrives.
        assertEquals(0, ShadowLog.getLogs().size());
    }

    @Test
    public void unforcedMessagesStayOutOfAReleaseBuild() {
        ApptimizeLogger.setLogMonitor(monitor, false);
        ApptimizeLogger.error("t", "e");
        ApptimizeLogger.warning("t", "w", new RuntimeException());

        // The unforced calls reach neither the monitor nor Logcat, whatever their level.
        assertEquals(List.of(), seen);
        assertEquals(0, ShadowLog.getLogs().size());
    }
}
