/*
 * Tracks whether this process runs in an enabled mode, decided by process checks, stored tag sets
 * and remote config, and uses that state in log prefixes and reported events. The constructor does
 * most of the work once. It resolves the process name, reads a primary and a secondary TimedValue
 * keyed by that name, reads and then deletes a one-shot cache file, and may set cachedId and add
 * the current tag to a JSON set kept in SettingsStore. Two more stored sets then decide
 * whitelisted and alwaysEnabled, which later calls to applyConfig, logMessage and reportState read
 * or change.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateStore {
    /**
     * Holds the text that every method below takes by index: storage keys, file name prefixes,
     * charset names and log text. The static block fills it before any instance exists.
     */
    private static final String[] strings = new String[43];
    private static final String logTag = StateStore.class.getSimpleName();
    private final Context appContext;
    /**
     * Set from the cache file, from the primary state's first element, from the state timestamps,
     * or from the process name in disable(). A non-empty value becomes a log prefix and a DISABLED
     * event.
     */
    private String cachedId;
    /**
     * Null when the constructor returns early, so the cache file methods expect the full
     * constructor path to have run.
     */
    private final File cacheFile;
    private boolean enabled;
    /**
     * Marks a tag found in a stored or configured set; logMessage then uses the tag-based prefix.
     */
    private boolean alwaysEnabled;
    private final boolean isMainProcess;
    private String processName;
    /**
     * Cleared by reportState after it is sent, so it is reported at most once per instance.
     */
    TimedValue primaryState;
    TimedValue secondaryState;
    /**
     * True when the current tag is in the stored set read at strings[22]; isBlocked then returns
     * false whatever enabled holds.
     */
    private final boolean whitelisted;

    static {
        // Every entry is kept XOR-encoded and decoded once when the class loads.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Each entry is decoded once here, so later lookups are plain array reads.
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each char with a mask chosen by its position mod 5, cycling 30, 71, 53, 39, 19. For
     * example, the char at index 7 uses 7 % 5 = 2, so mask 53. XOR undoes itself, so the same
     * routine also encodes, and interning makes equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public StateStore(Context context, ClientConfig storage, boolean shouldCheckProcessName, boolean isMainProcess) {
        this.processName = "";
        this.primaryState = null;
        this.secondaryState = null;
        this.cachedId = null;
        this.enabled = false;
        this.alwaysEnabled = false;
        this.appContext = context.getApplicationContext();
        this.isMainProcess = isMainProcess;
        // A non-main process that skips the name check touches no storage: no cache file, no
        // stored sets, and logging enabled.
        if (!isMainProcess && !shouldCheckProcessName) {
            this.cacheFile = null;
            this.whitelisted = false;
            this.cachedId = null;
            this.alwaysEnabled = false;
            this.enabled = true;
            return;
        }
        // Below API 19 the outcome is the same as above, with one extra log message.
        if (Build.VERSION.SDK_INT < 19) {
            this.cacheFile = null;
            this.whitelisted = false;
            this.cachedId = null;
            this.alwaysEnabled = false;
            this.enabled = true;
            Apptimize.logMessage(strings[20]);
            return;
        }
        // Finds this pid among the running processes. A null list or any exception is swallowed
        // and leaves processName as "", so the unsuffixed keys and file name are used.
        if (shouldCheckProcessName) {
            try {
                int myPid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo rap : ((ActivityManager) context.getSystemService(strings[23])).getRunningAppProcesses()) {
                    if (rap.pid == myPid) {
                        this.processName = rap.processName;
                        break;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        // Must follow the process name lookup, because both storage keys depend on processName.
        this.primaryState = StateFileStore.readState(context, storage, getPrimaryStorageKey());
        if (this.primaryState != null) {
            ApptimizeLogger.debugQuiet(logTag, strings[19] + this.primaryState.getTimestamp().getTime() + " " + this.primaryState.getTimestamp() + strings[27] + this.primaryState.getValue());
        }
        this.secondaryState = StateFileStore.readSecondaryState(context, storage, getSecondaryStorageKey());
        if (this.secondaryState != null) {
            ApptimizeLogger.debugQuiet(logTag, strings[21] + this.secondaryState.getTimestamp().getTime() + " " + this.secondaryState.getTimestamp());
        }
        // Relaxes StrictMode for the disk read. The finally block restores the saved policy even
        // if the read throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            this.cacheFile = new File(context.getCacheDir(), getCacheFileName());
            this.cachedId = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
        // The cache file is one-shot: once its id is recorded, the file is deleted so the next
        // start does not read it again.
        if (this.cachedId != null) {
            recordIdInStoredSet();
            this.cacheFile.delete();
        }
        // The length check keeps empty values out. The value is split on the empty pattern, and
        // its first element is compared with a stored marker.
        if (this.primaryState != null && this.primaryState.getValue() != null && this.primaryState.getValue().length() > 0) {
            String[] chars = this.primaryState.getValue().split("");
            if (chars.length > 0 && chars[0].equals(strings[18])) {
                this.cachedId = strings[17];
                recordIdInStoredSet();
            }
        }
        // primary state recorded less than a minute after the secondary state
        if (this.cachedId == null && this.primaryState != null && this.secondaryState != null && this.primaryState.getTimestamp().getTime() < this.secondaryState.getTimestamp().getTime() + 60000) {
            // Matches when the primary timestamp is below the secondary one plus 60000 ms. For
            // example, with secondary at 1,000,000, a primary of 1,030,000 matches (below
            // 1,060,000) but 1,070,000 does not. An earlier primary also matches.
            this.cachedId = strings[16];
            recordIdInStoredSet();
        }
        Set<String> whitelistedSet = loadStringSet(strings[22]);
        this.whitelisted = whitelistedSet.contains(CommonUtils.getTag());
        ApptimizeLogger.debugQuiet(logTag, strings[26] + this.whitelisted + strings[25] + whitelistedSet);
        // On this path enabled starts equal to alwaysEnabled, so a normal start is off unless the
        // tag is in this set.
        this.alwaysEnabled = loadStringSet(strings[24]).contains(CommonUtils.getTag());
        this.enabled = this.alwaysEnabled;
    }

    /**
     * Returns the text up to the strings[8] delimiter, read in charset strings[9]. It returns null
     * if the file is missing or any Exception occurs, including an empty file, where next()
     * throws. Needs cacheFile to be set.
     */
    public String readCacheFile() {
        if (!this.cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        try {
            try {
                scanner = new Scanner(this.cacheFile, strings[9]);
                String next = scanner.useDelimiter(strings[8]).next();
                if (scanner != null) {
                    scanner.close();
                }
                return next;
            } catch (Exception e) {
                ApptimizeLogger.debugQuiet(logTag, strings[10] + CommonUtils.stackTraceToString(e));
                if (scanner != null) {
                    scanner.close();
                }
                return null;
            }
        } catch (Throwable th) {
            if (scanner != null) {
                scanner.close();
            }
            throw th;
        }
    }

    /**
     * Adds the current tag, not cachedId, to the stored set and writes it back as a JSON array.
     * Because it is a HashSet, repeated calls keep the tag only once.
     */
    private void recordIdInStoredSet() {
        String tag = CommonUtils.getTag();
        ApptimizeLogger.warningForced(logTag, strings[2] + this.cachedId);
        Set<String> ids = loadStringSet(strings[0]);
        ids.add(tag);
        saveString(strings[1], new JSONArray(ids).toString());
    }

    /**
     * The finally block makes the allowlist check run even if saving the blocklist throws.
     */
    public void applyConfig(JSONObject config) {
        Set<String> allowlist = parseStringSet(config, strings[13]);
        try {
            Set<String> blocklist = parseStringSet(config, strings[15]);
            saveString(strings[14], new JSONArray(blocklist).toString());
        } finally {
            if (allowlist.contains(CommonUtils.getTag())) {
                boolean wasDisabled = false;
                synchronized (this) {
                    if (!this.enabled) {
                        wasDisabled = true;
                    }
                    this.enabled = true;
                    this.alwaysEnabled = true;
                }
                // onDebugLoggingEnabled runs outside the lock, and only when the mode goes from
                // off to on, so repeated configs do not fire it again.
                if (wasDisabled) {
                    Apptimize.onDebugLoggingEnabled();
                }
            }
        }
    }

    private String getCacheFileName() {
        // Keys the file by tag, and by process name when one is known, so each process gets its
        // own cache file. For example, ":sync" gives strings[4] + ":sync" + tag.
        return this.processName.equals("") ? strings[3] + CommonUtils.getTag() : strings[4] + this.processName + "" + CommonUtils.getTag();
    }

    private String getPrimaryStorageKey() {
        // Like the cache file name, the key gains a process suffix only when a name was found.
        return this.processName.equals("") ? strings[29] : strings[30] + this.processName;
    }

    private String getLegacyFileName() {
        return strings[42];
    }

    private String getSecondaryStorageKey() {
        return this.processName.equals("") ? strings[32] : strings[31] + this.processName;
    }

    /**
     * Synchronized, like setEnabled, so a change made on one thread is seen on another.
     */
    public synchronized boolean isEnabled() {
        return this.enabled;
    }

    public String getStoragePath(Context context) {
        // Path of the primary state file for this process's key.
        File f = StateFileStore.getFile(context, getPrimaryStorageKey());
        return f.getAbsolutePath();
    }

    public String getFilePath(Context context) {
        File f;
        // The flag chooses between the SDK files directory and the StateFileStore directory for
        // the legacy name.
        if (Config.useSdkFilesDir) {
            f = new File(AppUtils.getSdkFilesDir(context), getLegacyFileName());
        } else {
            f = StateFileStore.getFile(context, getLegacyFileName());
        }
        return f.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Apptimize.disable(): stops the library here, and records it in the stored set so that later starts stay stopped.
    public synchronized void disable() {
        if (this.cachedId == null) {
            // Falls back to the process name. If that is "", cachedId is empty and reportState
            // sends no DISABLED event for it.
            this.cachedId = this.processName;
        }
        recordIdInStoredSet();
        this.enabled = true;
    }

    public boolean logMessage(ApptimizeOptions.LogLevel level, String fromTag, String message) {
        // Returns false without logging while disabled.
        if (!isEnabled()) {
            return false;
        }
        // A tag-based prefix when alwaysEnabled is set; otherwise a prefix for main versus other
        // process. cachedId is appended after it when set.
        String processNameString = this.alwaysEnabled ? strings[41] + CommonUtils.getTag() + strings[36] : this.isMainProcess ? strings[38] : strings[39];
        String hashString = this.cachedId != null ? strings[37] + this.cachedId + "" : "";
        String fullMessage = processNameString + hashString + strings[40] + message;
        switch (level) {
            case VERBOSE:
                ApptimizeLogger.verboseForcedQuiet(fromTag, fullMessage);
                break;
            case DEBUG:
                ApptimizeLogger.debugForcedQuiet(fromTag, fullMessage);
                break;
            case INFO:
                ApptimizeLogger.infoForcedQuiet(fromTag, fullMessage);
                break;
            case WARNING:
                ApptimizeLogger.warningForcedQuiet(fromTag, fullMessage);
                break;
            case ERROR:
                ApptimizeLogger.errorForcedQuiet(fromTag, fullMessage);
                break;
        }
        return true;
    }

    /**
     * Writes the text in charset strings[28] under relaxed StrictMode. An IOException on open or
     * write returns false. A close failure also returns false, because the return inside finally
     * replaces the earlier true.
     */
    public synchronized boolean writeCacheFile(String text) {
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream writeStream = null;
            try {
                writeStream = new FileOutputStream(this.cacheFile);
                byte[] bytes = text.getBytes(strings[28]);
                writeStream.write(bytes, 0, bytes.length);
                writeStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (writeStream != null) {
                    try {
                        writeStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The boolean result of delete is ignored.
            this.cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    public synchronized boolean isBlocked() {
        // Blocked only when both flags are false. For example, whitelisted false and enabled false
        // gives true.
        return (this.whitelisted || this.enabled) ? false : true;
    }

    /**
     * Returns a new set on each call, so callers may change it. A missing key gives an empty set,
     * and malformed JSON is logged and keeps the entries added before the error.
     */
    private synchronized Set<String> loadStringSet(String key) {
        Set<String> result;
        result = new HashSet<>();
        String json = SettingsStore.getInstance().getString(this.appContext, key, null);
        if (json != null) {
            try {
                JSONArray list = new JSONArray(json);
                for (int i = 0; i < list.length(); i++) {
                    result.add(list.getString(i));
                }
            } catch (JSONException e) {
                ApptimizeLogger.error(logTag, strings[5], e);
            }
        }
        return result;
    }

    private synchronized void saveString(String key, String value) {
        SettingsStore.getInstance().setString(this.appContext, key, value);
    }

    /**
     * A missing or non-array key gives an empty set. Bad entries are logged and skipped one at a
     * time, and a true flag at strings[6] also adds the current tag.
     */
    private static Set<String> parseStringSet(JSONObject source, String key) {
        Set<String> into = new HashSet<>();
        JSONArray array = source.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    into.add(array.getString(i));
                } catch (JSONException e) {
                    ApptimizeLogger.error(logTag, strings[7], e);
                }
            }
        }
        if (source.optBoolean(strings[6])) {
            into.add(CommonUtils.getTag());
        }
        return into;
    }

    public void reportState(ClientConfig repository) {
        if (this.primaryState != null) {
            Map<String, String> data = new HashMap<>();
            // The value is attached only when non-empty; the event is sent either way.
            if (this.primaryState.getValue() != null && this.primaryState.getValue().length() > 0) {
                data.put(strings[12], this.primaryState.getValue());
            }
            repository.getStorage().reportEvent(EventType.PREVIOUS_STATE, data);
            this.primaryState = null;
        }
        // Unlike primaryState, cachedId is not cleared, so every call sends this event again. The
        // plain DISABLED event is sent only when there is no id.
        if (this.cachedId != null && this.cachedId.length() != 0) {
            Map<String, String> disabledData = new HashMap<>();
            disabledData.put(strings[11], this.cachedId);
            repository.getStorage().reportEvent(EventType.DISABLED, disabledData);
        } else if (this.whitelisted) {
            repository.getStorage().reportEvent(EventType.DISABLED);
        }
    }

    public static void cleanupOldFiles(Context context, ClientConfig storage) {
        File oldDir = StateFileStore.getDirectory(context);
        // listFiles returns null for a missing or unreadable directory, and the check then skips
        // the loop.
        File[] files = oldDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                // Each file matching one of three prefixes is passed to readState with its own
                // name as the key.
                if (f.getName().startsWith(strings[33]) || f.getName().startsWith(strings[35]) || f.getName().startsWith(strings[34])) {
                    StateFileStore.readState(context, storage, f.getName());
                }
            }
        }
    }
}
