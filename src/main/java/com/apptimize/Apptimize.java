/*
 * Exposes the library through static methods over one process-wide runtime (instance) and an
 * enabled guard (callGuard). Both are volatile, so a value written on one thread is seen on
 * others. setup builds an ApptimizeCore and runs its start sequence. Most readers wrap their work
 * in a reader or task object that gets the runtime's options, or null options before setup.
 * disable acts on the guard before it disconnects from the hub and stops the runtime.
 */
package com.apptimize;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The library's public entry class: an app sets it up once and talks to it through its static methods.
 */
public class Apptimize {
    /** Receives the library's log messages; with setLogMonitor(monitor, true) it replaces logcat. */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    /**
     * The class's simple name, used as the log tag for the facade and for the tasks it runs.
     */
    static final String TAG = Apptimize.class.getSimpleName();
    // Flow flags: only read, they stay 0.
    static int flowFlag;
    static int controlFlag;

    /** The runtime of the setup, once it has run. */
    static volatile ApptimizeCore instance;
    /** The enabled guard: while it is engaged (StateStore.isEnabled), API calls log and do nothing. */
    static volatile StateStore callGuard;

    /** Sets the library up with the app's key; call it once, from the Application's or the first Activity's onCreate. */
    public static void setup(Context context, String appKey) {
        // Delegates with fresh default options; the three-argument form does the work under the
        // class lock.
        setup(context, appKey, new ApptimizeOptions());
    }

    /**
     * The method is synchronized on the class, so two setups never run their checks and start
     * sequences at the same time.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        // A true answer from the guard's logMessage ends setup before any core is built.
        if (callGuard != null && callGuard.logMessage(ApptimizeOptions.LogLevel.WARNING, TAG, appKey)) {
            return;
        }
        // A core that exists but has not started does not block a new setup; only a started core
        // makes setup log the app key and return.
        ApptimizeCore running = instance;
        if (running != null && running.clientConfig.isStarted()) {
            logMessage(appKey);
            return;
        }
        // The application context is kept, so the core holds no reference to an Activity a caller
        // may pass.
        ApptimizeCore core = new ApptimizeCore(context.getApplicationContext(), appKey, options);
        // setup returns only after runAndWait has run the start steps for the new core.
        TaskRunner.runAndWait(new StepRunner(new StartSequence(context, core)));
    }

    static ApptimizeCore getCore() {
        return instance;
    }

    /** Stops the library in this process and the app's other processes, and on their later starts. */
    public static void disable() {
        // Each volatile field is read once into a local, so its value cannot change between the
        // null check and the call.
        StateStore guard = callGuard;
        if (guard != null) {
            guard.disable();
        }
        ApptimizeCore core = instance;
        if (core != null) {
            if (core.serviceBridge != null) { // null when this start found the library disabled
                core.serviceBridge.sendDisconnect(); // the hub stops the app's other processes, and those that join later
            }
            // The stop comes after the disconnect, so the hub is told before this process's
            // scheduler is switched off.
            core.stop();
        }
    }

    /** Sets the id the app knows its user by; tests are evaluated again for the new user. */
    public static void setCustomerUserId(String customerUserId) {
        SafeRunner.run(TAG, new SetCustomerUserIdTask(customerUserId));
    }

    /** The value of the string variable for the user's variant, or the default when there is none. */
    public static String getStringVariable(String name, String defaultValue) {
        // Before setup this reader gets null options; the same holds for the readers below.
        return new StringVariableReader(defaultValue, name, instance == null ? null : instance.options).get();
    }

    /** The value of the int variable for the user's variant, or the default when there is none. */
    public static int getIntVariable(String name, int defaultValue) {
        return new IntVariableReader(defaultValue, name, instance == null ? null : instance.options).get();
    }

    /** The variable object, read on the library's thread. */
    public static ApptimizeVar getVariable(ApptimizeVar variable) {
        return new ApptimizeVarFetcher(variable).get();
    }

    /** Runs the code block of the user's variant of the test (its baseline when none); hands back what it threw. */
    public static RuntimeException runTest(String testName, ApptimizeTest test) {
        return new ErrorReader(test, testName, instance == null ? null : instance.options).get();
    }

    /** Every test of the metadata by its id. */
    public static Map<Long, Map<String, Object>> getTestsById() {
        return new ExperimentMapReader(instance == null ? null : instance.options).get();
    }

    /** The instant updates and winners the user is given. */
    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        return new WinnerInfoReader(instance == null ? null : instance.options).get();
    }

    /** The id the app knows its user by. */
    public static String getCustomerUserId() {
        return new DeferredStringReader().get();
    }

    /** The tests the user is enrolled in, by test name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference<Map<String, ApptimizeTestInfo>>();
        // The task stores its answer in the AtomicReference, which is read once runAndWait
        // returns; the result stays null if the task never sets it.
        TaskRunner.runAndWait(new ReturnValueTask(instance, result));
        return result.get();
    }

    static void logMessage(String message) {
        ApptimizeLogger.logForced(TAG, message);
    }

    // The guard was engaged by the server's config (StateStore.applyConfig): the running library stops.
    static void onDebugLoggingEnabled() {
        ApptimizeCore core = instance;
        // Before any core exists there is nothing to stop.
        if (core != null) {
            core.stop();
        }
    }

    // The public listener types and enums that the experiment manager hands out.

    /** Told each time the user takes part in an experiment. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Told each time the user takes part in a test, with the test's details. */
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    /** Told when the user is enrolled in, or unenrolled from, a test. */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    /** Told each time the library has processed its experiments. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Told when the metadata's state changes, and when the app comes to the foreground. */
    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(java.util.EnumSet<ApptimizeMetadataStateFlags> flags);

        void onApptimizeForegrounded(boolean willRefreshMetadata);
    }

    /**
     * Passed to OnTestRunListener to tell whether this run is the user's first in the test.
     */
    public enum IsFirstTestRun {
        YES,
        NO
    }

    /**
     * Passed to onUnenrolledInTest: either the customer user id changed, or the cause was
     * something else.
     */
    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        OTHER
    }

    /**
     * Combined in an EnumSet for MetadataStateChangedListener, so several flags may be reported
     * together.
     */
    public enum ApptimizeMetadataStateFlags {
        AVAILABLE,
        REFRESHING,
        UP_TO_DATE
    }
}
