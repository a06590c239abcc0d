/*
 * Process-wide store of typed preference values kept in SharedPreferences, guarded by a lock file
 * once initStorage has run. Reads run a task under the lock that writes into an AtomicReference
 * seeded with the fallback. Writes and reset wrap an edit object and pass it to addListener, which
 * runs it under the same lock. Each public accessor is synchronized on the instance and first
 * switches to the application context.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsStore {
    private static final String logTag = SettingsStore.class.getSimpleName();

    /**
     * Set by the first init call only; later calls are ignored even with a different config, and
     * getInstance returns null until the first init.
     */
    private static SettingsStore instance = null;

    public static void init(ClientConfig config) {
        if (instance == null) {
            instance = new SettingsStore(config);
        }
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    private ClientConfig config = null;

    private LockFile storage;

    private SettingsStore(ClientConfig config) {
        this.config = config;

        // A no-op lock is used until initStorage installs a PidLockFile, so reads and writes
        // before then run without a file lock.
        this.storage = new NoopStorageLock();
    }

    final SharedPreferences getPreferences(Context ctx) {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The file name is STRINGS[0] followed by the package name, and MODE_MULTI_PROCESS is
            // passed as well as MODE_PRIVATE. Disk reads are allowed only for this call.
            return ctx.getSharedPreferences(STRINGS[0] + ctx.getPackageName(), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean getBoolean(Context ctx, String key, boolean fallback) {
        ctx = ctx.getApplicationContext();

        // Seeded with the fallback, so the method still returns the fallback if the lock cannot be
        // taken or the task sets nothing.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>(fallback);
        runWithStorage(new ReadBooleanPrefTask(this, result, ctx, key, fallback));

        return result.get();
    }

    public synchronized void setBoolean(Context ctx, String key, boolean val) {
        ctx = ctx.getApplicationContext();

        // Goes through the synchronized addListener; the monitor is reentrant, so this nested call
        // does not block on the lock already held.
        addListener(ctx, new BooleanPreferenceEdit(this, key, val));
    }

    public synchronized long getLong(Context ctx, String key, long fallback) {
        ctx = ctx.getApplicationContext();

        final AtomicReference<Long> result = new AtomicReference<Long>(fallback);
        runWithStorage(new ReadLongPrefTask(this, result, ctx, key, fallback));

        return result.get();
    }

    public synchronized void setLong(Context ctx, String key, long val) {
        ctx = ctx.getApplicationContext();

        addListener(ctx, new LongPreferenceEdit(this, key, val));
    }

    public synchronized String getString(Context ctx, String key, String fallback) {
        ctx = ctx.getApplicationContext();

        final AtomicReference<String> result = new AtomicReference<String>(fallback);
        runWithStorage(new ReadStringPrefTask(this, result, ctx, key, fallback));

        return result.get();
    }

    public synchronized void setString(Context ctx, String key, String val) {
        ctx = ctx.getApplicationContext();

        addListener(ctx, new StringPreferenceEdit(this, key, val));
    }

    public synchronized Date getDate(Context ctx, String key, Date fallback) {
        ctx = ctx.getApplicationContext();

        final AtomicReference<Date> result = new AtomicReference<Date>(fallback);
        runWithStorage(new ReadDatePrefTask(this, ctx, key, result, fallback));

        return result.get();
    }

    public synchronized void setDate(Context ctx, String key, Date val) {
        ctx = ctx.getApplicationContext();

        addListener(ctx, new DatePreferenceEdit(this, key, val));
    }

    public synchronized void addListener(Context ctx, PreferencesMigrator migrator) {
        ctx = ctx.getApplicationContext();

        runWithStorage(new AddListenerTask(this, ctx, migrator));
    }

    public synchronized void reset(Context ctx) {
        ctx = ctx.getApplicationContext();

        addListener(ctx, new ClearPreferencesEdit(this));
    }

    public void initStorage(Context ctx) {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The lock file lives under the app's files directory, and disk writes are allowed
            // only while the lock object is created.
            File storagePath = new File(ctx.getFilesDir(), STRINGS[1]);
            this.storage = new PidLockFile(storagePath);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Holds the lock for the whole task and releases it in finally, even if the task throws. An
     * IOException raised inside the try is logged and swallowed, so callers never see it. If
     * acquire fails, release is not called.
     */
    private void runWithStorage(InstrumentationCounter task) {
        try {
            storage.acquire();
            try {
                task.run();
            } finally {
                storage.release();
            }
        } catch (IOException e) {
            ApptimizeLogger.error(logTag, SettingsStore.STRINGS[2], e);
        }
    }

    /**
     * Decoded once at class initialisation; entry 0 prefixes the preferences name, entry 1 names
     * the lock file and entry 2 is the lock-failure log message.
     */
    private static final String[] STRINGS = decode(new String[] {
            "", "", ""
    });

    // The string table is stored XOR-masked with a repeating five-character pattern
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            for (int i = 0; i < data.length; i++) {
                int mask;
                // For example, index 3 selects mask 34, and index 5 wraps back to 5 % 5 = 0, mask
                // 60.
                switch (i % 5) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                data[i] = (char) (data[i] ^ mask);
            }
            decoded[n] = new String(data).intern();
        }
        return decoded;
    }

}
