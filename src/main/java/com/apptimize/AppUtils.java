/*
 * Gathers facts about the host app and device: whether this is a first run or a new version
 * (backed by SettingsStore), whether the app is debuggable (from the manifest flag or the signing
 * certificate subject), CPU ABI class, process and service process names, and the current
 * activity. Several answers are computed once and kept in static fields, so later calls return the
 * first result for the life of the process. Every package lookup goes through getPackageInfo2,
 * which Config.packageInfoFailureCountdown can make fail once, so each caller catches
 * RuntimeException along with NameNotFoundException. Text constants come from a table decoded when
 * the class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    // Obfuscated string table, decoded once when the class loads
    static final String[] STRINGS = decodeStrings(new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
    });

    public static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Null means not yet computed; updateVersionInfo sets both this and versionUpdated together,
     * so one computation answers both getters.
     */
    private static Boolean firstRun = null;
    private static Boolean versionUpdated = null;

    private static String cpuAbi;
    private static Boolean debuggable;
    private static Thread backgroundThread = null;
    /**
     * Null only when the process has no main looper; postTask then falls back to the shared
     * executor.
     */
    private static Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;


    /**
     * Holds three subject name components, and checkDebuggable needs all of them in one
     * certificate for a match.
     */
    private static final Set<String> expectedCertChars = new HashSet<String>(Arrays.asList(STRINGS[52], STRINGS[51],
            STRINGS[50]));

    /**
     * Each character is XORed with a key that repeats every five positions (position 7 uses slot
     * 2), and the results are interned so equal constants share one instance.
     */
    private static String[] decodeStrings(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ xorKey(pos % 5));
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    private static int xorKey(int slot) {
        switch (slot) {
            case 0:
                return 38;
            case 1:
                return 48;
            case 2:
                return 6;
            case 3:
                return 25;
            default:
                return 49;
        }
    }

    /**
     * Computed lazily on the first call of either getter, and not synchronized, so two threads
     * calling at once may both run updateVersionInfo.
     */
    public static boolean isFirstRun(Context context, ClientConfig clientConfig) {
        if (firstRun == null) {
            updateVersionInfo(context, clientConfig);
        }

        return firstRun;
    }

    public static boolean isVersionUpdated(Context context, ClientConfig clientConfig) {
        if (versionUpdated == null) {
            updateVersionInfo(context, clientConfig);
        }

        return versionUpdated;
    }

    /**
     * Both flags are set to false before the lookup, so if package info cannot be read they stay
     * false and are never recomputed.
     */
    private static void updateVersionInfo(Context context, ClientConfig clientConfig) {
        firstRun = false;
        versionUpdated = false;

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageInfo2(context, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLogger.error(TAG, STRINGS[17], e);
            return;
        }
        // Combines name and code so a change to either counts as an update, for example "1.2 12"
        // against a stored "1.2 11".
        String currentVersion = pInfo.versionName + " " + pInfo.versionCode;
        String lastRunVersion = SettingsStore.getInstance().getString(context, STRINGS[18], null);

        // A stored version means a later run even if it differs from the current one; then only
        // versionUpdated becomes true.
        firstRun = (lastRunVersion == null);

        if (lastRunVersion == null || !currentVersion.equals(lastRunVersion)) {
            versionUpdated = true;
            SettingsStore.getInstance().setString(context, STRINGS[19], currentVersion);
        }
    }

    /**
     * The application context is used so the listener added below does not hold an activity or
     * other short-lived context.
     */
    public static String getStoredId(Context context, ClientConfig clientConfig) {
        context = context.getApplicationContext();
        // When nothing is stored yet the returned value is null; the listener holds the same
        // reference, so this call returns before any later value arrives.
        final AtomicReference<String> result = new AtomicReference<String>(null);
        result.set(SettingsStore.getInstance().getString(context, STRINGS[12], null));
        if (result.get() == null) {
            SettingsStore.getInstance().addListener(context, new StoredIdListener(result));
        }
        return result.get();
    }

    /**
     * Returns the stored user id from preferences, or null if none is stored.
     */
    public static String getStoredUserId(Context context) {
        return SettingsStore.getInstance().getString(context, STRINGS[16], null);
    }

    public static void setStoredUserId(Context context, final String newUserId) {
        SettingsStore.getInstance().addListener(context, new UserIdListener(newUserId));
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context) {
        Activity topActivity = getActivityFromContext(context);
        return (topActivity != null && topActivity.hasWindowFocus());
    }

    /**
     * Checks the context itself and one level of ContextWrapper first; only when neither is an
     * Activity and the SDK is started does it fall back to reflection.
     */
    public static Activity getActivityFromContext(final Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        if (!SdkController.isStarted()) {
            return null;
        }

        try {
            // Reflective lookup: returns the activity of the first record whose boolean field is false
            Class holderClass = Class.forName(STRINGS[29]);
            Object holder = holderClass.getMethod(STRINGS[27]).invoke(null);
            Field recordsField = holderClass.getDeclaredField(STRINGS[26]);
            recordsField.setAccessible(true);

            Object records = recordsField.get(holder);
            if (records == null) {
                return null;
            }

            // The field read by reflection must hold a Map; its values are scanned in the map's
            // own iteration order, and anything else ends in ClassCastException, which returns
            // null.
            for (Object record : ((Map) records).values()) {
                Class recordClass = record.getClass();
                Field stateField = recordClass.getDeclaredField(STRINGS[22]);
                stateField.setAccessible(true);
                if (!stateField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField(STRINGS[28]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[25], e);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[33], e);
            return null;
        } catch (NoSuchFieldException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[30], e);
            return null;
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[34], e);
            return null;
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[24], e);
            return null;
        } catch (ClassCastException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[23], e);
            return null;
        } catch (NullPointerException e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[32], e);
            return null;
        } catch (Exception e) {
            ApptimizeLogger.errorQuiet(TAG, STRINGS[31], e);
            return null;
        } finally {
            SdkController.stop();
        }

        return null;
    }

    /**
     * Synchronized so only one thread computes the value; afterwards every call returns the cached
     * result, even if the signing check failed and returned false.
     */
    public static synchronized boolean isDebuggable(Context context, ClientConfig clientConfig) {
        if (debuggable == null) {
            debuggable = checkDebuggable(context, clientConfig);
        }
        return debuggable;
    }

    private static boolean checkDebuggable(Context context, ClientConfig clientConfig) {
        // First check if the debuggable flag is set. If it is, return true.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        // Otherwise, check the signing certificates.
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo2(context, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLogger.warningForced(TAG, STRINGS[3], e);
            return false;
        }

        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance(STRINGS[4]);
        } catch (CertificateException e) {
            ApptimizeLogger.warningForced(TAG, STRINGS[1], e);
            return false;
        }

        // Each signature is parsed as an X.509 certificate; a parse failure is logged and only
        // skips that certificate, so a later one can still match.
        for (Signature sig : packageInfo.signatures) {
            try {
                X509Certificate cert;
                cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));

                // The subject name is split on commas into its components, so a match needs each
                // expected component as an exact string with the same spacing.
                Set<String> certChars = new HashSet<String>(
                        Arrays.asList(cert.getSubjectX500Principal().getName().split(","))
                );
                if (certChars.containsAll(expectedCertChars)) {
                    return true;
                }

                // Package flagged debuggable but the certificate did not match: record the certificate.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    if (clientConfig != null) {
                        clientConfig.getStorage().record(LogLevel.CERTIFICATE, new CertificateInfo(cert));
                    }
                }
            } catch (CertificateException e) {
                ApptimizeLogger.warning(TAG, STRINGS[2], e);
            }
        }
        return false;
    }

    /**
     * Without a configured name, uniqueId must have at least six characters or substring throws;
     * for example model "Pixel 5" and id "abcdef123" give "Pixel 5 abcdef".
     */
    public static String getDeviceName(ApptimizeOptions options, String uniqueId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }
        return Build.MODEL + " " + uniqueId.substring(0, 6);
    }

    /**
     * Adds five keys: two fixed table values, the OS release string, the registered flag and the
     * app version name, whose fallback also comes from the table.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean registered) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(STRINGS[43], STRINGS[49]);
        deviceInfo.put(STRINGS[48], STRINGS[46]);
        deviceInfo.put(STRINGS[44], Build.VERSION.RELEASE);
        deviceInfo.put(STRINGS[45], registered);
        deviceInfo.put(STRINGS[47], getAppVersionName(context));
        return deviceInfo;
    }

    /**
     * Cached without synchronization; concurrent first calls compute the same value, so the race
     * only repeats work.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Devices below API 21 report one ABI through Build.CPU_ABI; newer ones list supported
        // ABIs with the preferred one first.
        if (Build.VERSION.SDK_INT < 21) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    /**
     * True only when the ABI has the required prefix, is not the one excluded exact value and is
     * not excluded by isExcludedAbi.
     */
    public static boolean isPreferredAbi() {
        String cpuAbi = getCpuAbi();
        if (!cpuAbi.startsWith(STRINGS[40])) {
            return false;
        } else if (cpuAbi.equals(STRINGS[39])) {
            return false;
        } else if (AppUtils.isExcludedAbi()) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isExcludedAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(STRINGS[11]) || cpuAbi.startsWith(STRINGS[10]);
    }

    public static boolean hasAbiSuffix() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.endsWith(STRINGS[37]);
    }

    public static boolean isExactAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(STRINGS[8]);
    }

    // Runs the clip task directly on the main thread; elsewhere runs it through a helper thread and waits for it.
    public static void runBlockingOnMainThread(final Context context, final ClipData value, String label) {
        final Runnable toCopy = new ClipCopyTask(context, value, label);
        if (AppUtils.isMainThread()) {
            toCopy.run();
            return;
        }

        // The caller blocks in join until the helper thread finishes, so the clip task has
        // completed when this returns normally.
        Thread background = new ClipboardThread(toCopy, label);
        background.start();
        try {
            background.join();
        } catch (InterruptedException e) {
            ApptimizeLogger.infoForced(TAG, STRINGS[20] + label + STRINGS[21]);
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context, 0);
            // If getCurrentProcessName fails it returns an empty string, which does not match the
            // package process name, so this yields false.
            return packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLogger.warning(TAG, STRINGS[0]);
            return false;
        }
    }

    /**
     * Any failure to read activities counts as a separate process; a null activities array throws
     * NullPointerException, which the RuntimeException handler turns into true.
     */
    public static boolean hasSeparateActivityProcess(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLogger.warning(TAG, STRINGS[9]);
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context) {
        // Matches the running process entry by this process's pid; when the list is null or has no
        // matching entry it logs and returns an empty string.
        ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[15]);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        if (processInfos == null) {
            ApptimizeLogger.notice(TAG, STRINGS[13]);
            return "";
        }
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == myPid) {
                return processInfo.processName;
            }
        }
        ApptimizeLogger.notice(TAG, STRINGS[14]);
        return "";
    }

    /**
     * Returns the process name declared for the service whose class name equals className exactly,
     * or an empty string when it is not found or package info fails.
     */
    public static String getServiceProcessName(Context context, String className) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(className)) {
                        return serviceInfo.processName;
                    }
                }
            }
            ApptimizeLogger.notice(TAG, STRINGS[6] + className + STRINGS[5]);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLogger.warning(TAG, STRINGS[7]);
        }

        return "";
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLogger.error(TAG, STRINGS[35], e);
            return STRINGS[36];
        }
    }

    public static String getDeviceDisplayName() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first letter is capitalized, so "samsung" with model "SM-G991" gives "Samsung
        // SM-G991"; an empty manufacturer would make charAt throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getAndroidSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    // Returns true if an activity is annotated with @ApptimizeExplicitlyEnabled
    public static boolean isExplicitlyEnabled(Activity activity) {
        return (activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class));
    }

    /**
     * Posts to the main looper when one exists; otherwise the task runs on the shared executor
     * thread instead of the main thread.
     */
    public static void postTask(final InstrumentationCounter counter) {
        final Runnable runnable = new CounterTask(counter);

        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            Scheduling.executor.submit(runnable);
        }
    }

    public static File getSdkFilesDir(Context context) {
        File apptimizeDir;
        // Disk writes are allowed for this thread only during directory creation, and the finally
        // block restores the earlier policy even if creation throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            // The mkdirs result is not checked, so the returned directory may not exist; if
            // external storage is unavailable getExternalFilesDir returns null and the path
            // resolves relative to the child name alone.
            apptimizeDir = new File(context.getExternalFilesDir(null), STRINGS[38]);
            apptimizeDir.mkdirs();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        return apptimizeDir;
    }

    /**
     * The thread id is cast to int, so very large ids can wrap to negative values; the loop then
     * moves them out of the range TrafficStats reserves for system use.
     */
    public static void tagThreadForTraffic() {
        int threadId = (int) Thread.currentThread().getId();
        // move the tag out of the range -256..-1
        while (threadId >= -256 && threadId <= -1) {
            threadId += 100;
        }
        TrafficStats.setThreadStatsTag(threadId);
    }

    /**
     * The delimiter goes only between elements: ["a","b","c"] with "," gives "a,b,c", one element
     * gives just that element and an empty collection gives "".
     */
    public static String joinStrings(Collection<String> strings, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = strings.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }

        return builder.toString();
    }

    public static Date toDate(Long date) {
        return new TimestampDate(date, null);
    }


    /**
     * Callers must catch RuntimeException as well as NameNotFoundException, because the countdown
     * below can throw it.
     */
    public static PackageInfo getPackageInfo2(Context context, int what) throws PackageManager.NameNotFoundException {
        // With a countdown of 3, the first two calls succeed as it drops to 2 and 1, the third
        // drops it to 0 and throws, and after that every call goes to the package manager.
        if (Config.packageInfoFailureCountdown > 0) {
            Config.packageInfoFailureCountdown--;
            if (Config.packageInfoFailureCountdown == 0) {
                ApptimizeLogger.debugQuiet(TAG, STRINGS[41]);
                throw new RuntimeException(STRINGS[42]);
            }
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(), what);
    }
}
