/*
 * Sends log messages from many static entry points into two dispatch methods, one with a throwable
 * and one without, and each decides whether a message is dropped, recorded, handed to a registered
 * monitor and written to Android logcat. Outside developer builds only the "forced" calls get
 * through, and each gets a fixed tag from the string table in place of the caller's tag. The
 * "quiet" calls skip Bootstrapper.recordLog. The level filter applies only outside developer
 * builds, and a monitor set with replacesLogcat stops the logcat write. The static block fills the
 * string table and sets the level, the monitor holder and the flag before any method can run.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal logger that writes to logcat and forwards entries to an optional log monitor.
 */
public class ApptimizeLogger {

    /**
     * Holds twelve entries that the static block fills once. The dispatch methods read them by
     * fixed index, some as replacement tags and some as per-level message prefixes, so the
     * position of each entry matters.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table and initializes the logger state.
    static {
        // The array size must match the number of cases in the chain below, which stores entries
        // at indexes 0 through 11.
        String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        // Step starts at -1, so the first finished string falls to the default case and is stored
        // at index 0. After that, each case stores its string at the current index and sets the
        // index and step for the next string.
        int step = -1;
        nextString:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean decodeNext = false;
            // The inner loop alternates between two passes. One pass arms decodeNext, and the next
            // XORs chars[pos] and advances pos. As a result, each character is changed exactly
            // once before the length check ends the string.
            while (true) {
                if (decodeNext) {
                    int key;
                    // The key repeats every five characters. For example, positions 0 and 5 both
                    // use the first key, and position 4 uses the default branch.
                    switch (pos % 5) {
                        case 0:
                            key = 39;
                            break;
                        case 1:
                            key = 88;
                            break;
                        case 2:
                            key = 41;
                            break;
                        case 3:
                            key = 117;
                            break;
                        default:
                            key = 36;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                    pos++;
                    decodeNext = false;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue nextString;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue nextString;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue nextString;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue nextString;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue nextString;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue nextString;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue nextString;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue nextString;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue nextString;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue nextString;
                        // The last case is the only place that publishes the table. It also sets
                        // the logger's starting state and then leaves the outer loop, so nothing
                        // below can run before the table exists.
                        case 10:
                            decoded[index] = value;
                            strings = decoded;
                            // Logging starts at VERBOSE with an empty monitor holder, and logcat
                            // output is not replaced.
                            minLevel = ApptimizeOptions.LogLevel.VERBOSE;
                            monitor = new AtomicReference<Apptimize.LogMonitor>(null);
                            monitorReplacesLogcat = false;
                            break nextString;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue nextString;
                    }
                }
                decodeNext = true;
            }
        }
    }

    /**
     * These fields have no initializer because the static block above assigns them. Java runs
     * static initializers in textual order, so an initializer added here would overwrite the
     * block's values.
     */
    private static ApptimizeOptions.LogLevel minLevel;
    private static AtomicReference<Apptimize.LogMonitor> monitor;
    private static boolean monitorReplacesLogcat;
    public static int logCount = 0;

    /**
     * The level must not be null, because both dispatch methods read its ordinal outside developer
     * builds.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel minimumLogLevel) {
        minLevel = minimumLogLevel;
    }

    /**
     * The replace flag is true only when a monitor is given and replacesLogcat is true. For
     * example, setLogMonitor(null, true) clears the monitor and turns logcat output back on.
     */
    public static void setLogMonitor(Apptimize.LogMonitor m, boolean replacesLogcat) {
        monitor.set(m);
        monitorReplacesLogcat = replacesLogcat && m != null;
    }

    /**
     * Builds a plain Throwable copy of the whole cause chain by recursing through getCause, so the
     * copy has the same depth. Each level keeps its message and only its top stack frame. The
     * copies do not keep the original exception classes, and a null input gives null.
     */
    private static Throwable trimThrowable(Throwable t) {
        if (t == null) {
            return null;
        }

        Throwable trimmed = new Throwable(t.getMessage(), trimThrowable(t.getCause()));
        // This guard is needed because reading index 0 of an empty trace would throw, so an
        // element with no frames keeps an empty trace.
        if (t.getStackTrace().length == 0) {
            trimmed.setStackTrace(new StackTraceElement[0]);
        } else {
            trimmed.setStackTrace(new StackTraceElement[] {t.getStackTrace()[0]});
        }

        return trimmed;
    }

    // Each message goes out as it is logged, so nothing is held back to flush.
    public static void flush() {
    }

    public static String stackTraceOf(Throwable t) {
       return Log.getStackTraceString(t);
    }

    /**
     * The plain methods pass force and disableLogCount as false. Outside developer builds they
     * therefore return at the first check in dispatch without recording anything.
     */
    public static void debug(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, false, false, x, s);
    }

    public static void debug(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, false, false, x, s, t);
    }

    public static void error(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, false, x, s);
    }

    public static void error(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, false, x, s, t);
    }

    public static void info(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, false, x, s);
    }

    public static void info(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, false, x, s, t);
    }

    public static void verbose(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.VERBOSE, false, false, x, s);
    }

    public static void warning(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, false, x, s);
    }

    public static void warning(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, false, x, s, t);
    }

    /**
     * Same behaviour as info.
     */
    public static void notice(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, false, x, s);
    }

    /**
     * Same behaviour as warning.
     */
    public static void warn(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, false, x, s);
    }

    /**
     * Same behaviour as error with a throwable.
     */
    public static void logException(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, false, x, s, t);
    }

    /**
     * Same behaviour as errorForced.
     */
    public static void critical(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, false, x, s);
    }

    /**
     * The forced methods get through in every build. Outside developer builds they are logged
     * under the fixed tag from the string table instead of the caller's tag.
     */
    public static void logForced(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.INFO, true, false, x, s);
    }

    public static void debugForced(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, true, false, x, s, t);
    }

    public static void debugForced(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, true, false, x, s);
    }

    public static void errorForced(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, false, x, s);
    }

    public static void errorForced(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, false, x, s, t);
    }

    public static void infoForced(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.INFO, true, false, x, s);
    }

    public static void infoForced(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.INFO, true, false, x, s, t);
    }

    public static void verboseForced(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.VERBOSE, true, false, x, s);
    }

    public static void warningForced(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, true, false, x, s);
    }

    public static void warningForced(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, true, false, x, s, t);
    }

    /**
     * The quiet methods skip Bootstrapper.recordLog and otherwise behave like their plain
     * versions.
     */
    public static void debugQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, false, true, x, s);
    }

    public static void debugQuiet(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, false, true, x, s, t);
    }

    public static void errorQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, true, x, s);
    }

    public static void errorQuiet(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, false, true, x, s, t);
    }

    public static void infoQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, true, x, s);
    }

    public static void infoQuiet(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.INFO, false, true, x, s, t);
    }

    public static void warningQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, true, x, s);
    }

    public static void warningQuiet(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, false, true, x, s, t);
    }

    /**
     * The forced-quiet methods combine both rules: they get through in every build but are not
     * recorded.
     */
    public static void debugForcedQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.DEBUG, true, true, x, s);
    }

    public static void errorForcedQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, true, x, s);
    }

    public static void errorForcedQuiet(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.ERROR, true, true, x, s, t);
    }

    public static void infoForcedQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.INFO, true, true, x, s);
    }

    public static void verboseForcedQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.VERBOSE, true, true, x, s);
    }

    public static void warningForcedQuiet(String x, String s) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, true, true, x, s);
    }

    public static void warningForcedQuiet(String x, String s, Throwable t) {
        dispatch(ApptimizeOptions.LogLevel.WARNING, true, true, x, s, t);
    }

    /**
     * Reads the reference once, so a concurrent setLogMonitor(null) cannot clear it between the
     * null check and the call. The monitor receives every message that reaches this point. The
     * return value only says whether logcat should be skipped.
     */
    private static boolean notifyMonitor(ApptimizeOptions.LogLevel level, String x, String s, Throwable t) {
        Apptimize.LogMonitor m = monitor.get();
        if (m == null) return false;
        m.log(level, x, s, t);
        return monitorReplacesLogcat;
    }

    /**
     * The steps run in this order: build gate, recording, level filter, monitor, logcat. Recording
     * comes before the filter, so a message below minLevel is still recorded even though it is
     * never shown.
     */
    private static void dispatch(ApptimizeOptions.LogLevel level, boolean force, boolean disableLogCount, String tag, String msg) {
        if (!ApptimizeInternal.IS_DEVELOPER_BUILD) {
            if (force) {
                // Outside developer builds the caller's tag is discarded and every forced message
                // uses this table entry.
                tag = strings[10];
            } else {
                return;
            }
        }

        if (!disableLogCount) {
            Bootstrapper.recordLog(level.getTag(), tag, msg, null);
        }

        // In developer builds this filter is skipped and every level is shown. Otherwise a message
        // is dropped when its level's ordinal is lower than minLevel's ordinal, so the result
        // depends on the declaration order of LogLevel.
        if (!ApptimizeInternal.IS_DEVELOPER_BUILD && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        if (notifyMonitor(level, tag, msg, null)) {
            return;
        }

        // Each level gets its own prefix entry. A level with no case here writes nothing to
        // logcat, although it has already been recorded and passed to the monitor.
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[7] + msg);
                break;
            case ERROR:
                Log.e(tag, strings[9] + msg);
                break;
            case INFO:
                Log.i(tag, strings[11] + msg);
                break;
            case VERBOSE:
                Log.v(tag, strings[8] + msg);
                break;
            case WARNING:
                Log.w(tag, strings[6] + msg);
                break;
        }
    }

    /**
     * Follows the same steps as the two-argument overload but uses other table entries for the
     * forced tag and the prefixes, and it also passes the throwable to each step.
     */
    private static void dispatch(ApptimizeOptions.LogLevel level, boolean force, boolean disableLogCount, String tag, String msg, Throwable t) {
        if (!ApptimizeInternal.IS_DEVELOPER_BUILD) {
            if (force) {
                tag = strings[3];
            } else {
                return;
            }
        }

        // Trimming happens only outside developer builds and only while
        // SdkController.hasPendingWork() is true. The trimmed copy is what gets recorded, sent to
        // the monitor and logged.
        if (SdkController.hasPendingWork() && !ApptimizeInternal.IS_DEVELOPER_BUILD) {
            t = trimThrowable(t);
        }

        if (!disableLogCount) {
            Bootstrapper.recordLog(level.getTag(), tag, msg, t);
        }

        if (!ApptimizeInternal.IS_DEVELOPER_BUILD && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        if (notifyMonitor(level, tag, msg, t)) {
            return;
        }

        // These prefix indexes differ from the ones used by the two-argument overload.
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[5] + msg, t);
                break;
            case ERROR:
                Log.e(tag, strings[0] + msg, t);
                break;
            case INFO:
                Log.i(tag, strings[1] + msg, t);
                break;
            case VERBOSE:
                Log.v(tag, strings[2] + msg, t);
                break;
            case WARNING:
                Log.w(tag, strings[4] + msg, t);
                break;
        }
    }
}
