/*
 * Loads and initializes each listed class by name in com.apptimize, collecting every Throwable
 * instead of stopping at the first. One run therefore reports every class whose static
 * initialization fails, each with its error.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every class whose string table is XOR-decoded in its static initializer loads with its table of "". */
@RunWith(RobolectricTestRunner.class)
public class StringTablesTest {
    /**
     * Names are split on single spaces and must be simple class names in com.apptimize. A
     * misspelled or moved name shows up in the failure list as a ClassNotFoundException; it is
     * never silently skipped.
     */
    private static final String[] DECODING = (
        "ActionPayloadMap AdapterViewCollector AppUtils ApplyListTask ApptimizeLogger ChecksumMismatchTask ChecksumTracker "
        + "ClientConfig ClipboardThread CloseConnectionTask CommonUtils Condition ConditionalRefreshTask ConfigBundle "
        + "ConfigFetchCallback ConfigLoader ConnectionErrorTask DatabaseHelper DefaultJson DevicePairingManager "
        + "EllipsizeJsonObject EmptyDrawableSource EnrolledNotifier EntryAddTask ErrorCodeMap EventUploader Experiment "
        + "ExperimentConfig ExperimentManager ExperimentSpec ExperimentsProcessedTask FlushStreamsTask FragmentNodeAttachTask "
        + "ImageLoader IntRange JsonPayload KeyedFilter LayoutMetrics LayoutRegistrar LooperThread MessengerSupplier "
        + "MetadataForegroundNotifier MethodPropertyHandler ParamsMap ParentPostTask PidLockFile PopupDialogHooks "
        + "ProcessMessenger ProgressBarBindings ReflectiveEventHandler ReflectiveEventSink ReflectiveFeatureCheck "
        + "ReflectiveInvoker ReflectiveAnalyticsTracker RequestQueue ConfigResetTask ReturnStringTask ReturnValueTask RolloutManager Sdk "
        + "LiveLink SendUrlsTask ServiceBridge SetUserIdTask SettingsBuilder SettingsParser SettingsStore StateStore StatusLine "
        + "StringResponseReader TargetingPayload TypefaceStyleAccessor UserIdTask ViewGroupCollector ViewGroupHooks "
        + "ViewPropertyRegistry ViewTracker WrapRunnableTask").split(" ");

    @Test
    public void everyDecodingClassInitializes() throws Exception {
        List<String> failed = new ArrayList<String>();
        for (String name : DECODING) {
            try {
                // Passing true makes forName run the static initializer. A class that is already
                // initialized passes without running it again. Catching Throwable also collects
                // ExceptionInInitializerError and NoClassDefFoundError.
                Class.forName("com.apptimize." + name, true, getClass().getClassLoader());
            } catch (Throwable t) {
                failed.add(name + ": " + t);
            }
        }
        // Comparing against an empty list makes the failure message print every collected name
        // with its error.
        assertEquals(List.of(), failed);
    }
}
