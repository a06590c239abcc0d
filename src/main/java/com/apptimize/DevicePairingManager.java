/*
 * Decides at construction whether device pairing applies, then either marks the device paired at
 * once or loads a stored, unexpired token and submits a ParentPostTask to the shared Scheduling
 * executor. finishPairing later blocks on that task and sets paired only if started has been set.
 * requestPairing, setListener and notifyListener connect pairing to a Listenable and a LiveLink.
 * Atomic fields carry this state across threads. Static helpers keep a pairing code, a token and
 * their one-hour expiry dates in SettingsStore, under keys taken from the decoded strings table.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DevicePairingManager
{
    private static final String[] strings;
    public static final String logTag;
    final Context context;
    final ConfigStore settings;
    final String appKey;
    final String sdkVersion;
    final String apiKey;
    private final boolean enabled;
    /**
     * Read by finishPairing: a finished task marks the manager paired only when this is true.
     */
    final AtomicBoolean started = new AtomicBoolean(false);
    final AtomicBoolean paired = new AtomicBoolean(false);
    /**
     * Holds the submitted pairing task, or null once finishPairing has consumed it; refreshToken
     * checks it so a second task is not started while one is still running.
     */
    private final AtomicReference<Future<?>> pendingTask = new AtomicReference<Future<?>>(null);
    /**
     * Last token read by refreshToken; it is null when no token is stored or the stored one has
     * expired.
     */
    final AtomicReference<String> pairingToken = new AtomicReference<String>(null);
    private final AtomicReference<LiveLink> listener = new AtomicReference<LiveLink>(null);

    public DevicePairingManager(final Context context, final ClientConfig clientConfig, final String appKey, final String sdkVersion, final String apiKey, final ConfigStore settings, final ApptimizeOptions apptimizeOptions, final Properties properties) {
        final boolean flag = RuntimeFlags.flag;
        this.settings = settings;
        this.apiKey = apiKey;
        this.context = context;
        this.sdkVersion = sdkVersion;
        this.appKey = appKey;
        // A non-null value from the properties takes precedence; the options are consulted only
        // when the properties give null.
        final Boolean pairingEnabled = PairingProperties.getDevicePairingEnabled(properties);
        boolean enabled;
        if (pairingEnabled != null) {
            enabled = pairingEnabled;
        }
        else {
            enabled = apptimizeOptions.isDevicePairingEnabled();
        }
        this.enabled = enabled;
        if (!this.enabled) {
            return;
        }
        // A debuggable app with developer mode disabled stops here: paired stays false and no
        // token is loaded.
        if (AppUtils.isDebuggable(context, clientConfig) && apptimizeOptions.isDeveloperModeDisabled()) {
            return;
        }
        // Only a non-debuggable app whose properties don't skip pairing, and whose two stored
        // flags are both false, goes on to load a token. Every other case, including a debuggable
        // app with developer mode on, counts as paired immediately.
        if (!PairingProperties.isPairingSkipped(properties) && !AppUtils.isDebuggable(context, clientConfig) && !SettingsStore.getInstance().getBoolean(context, DevicePairingManager.strings[9], false) && !SettingsStore.getInstance().getBoolean(context, DevicePairingManager.strings[10], false)) {
            this.refreshToken();
            if (InstrumentationCounter.count != 0) {
                RuntimeFlags.flag = !flag;
            }
            return;
        }
        this.paired.set(true);
    }

    /**
     * Takes paired and enabled as given, without reading properties or settings and without
     * starting a task; started stays false.
     */
    public DevicePairingManager(final Context context, final ClientConfig clientConfig, final String appKey, final String sdkVersion, final String apiKey, final ConfigStore configStore, final boolean paired, final boolean enabled) {
        this.settings = configStore;
        this.apiKey = apiKey;
        this.context = context;
        this.sdkVersion = sdkVersion;
        this.appKey = appKey;
        this.paired.set(paired);
        this.enabled = enabled;
    }

    private void refreshToken() {
        this.pairingToken.set(getStoredToken(this.context));
        final Future<?> pending = this.pendingTask.get();
        // Submits only when the manager is unpaired, holds a valid token and an API key, and has
        // no earlier task still running, so repeated refreshes never queue duplicates.
        if (!this.paired.get() && this.pairingToken.get() != null && this.apiKey != null && (pending == null || pending.isDone())) {
            this.pendingTask.set(Scheduling.executor.submit(new ParentPostTask(this)));
        }
    }

    public boolean isActive() {
        // A valid token makes the manager active even before pairing completes.
        return this.paired.get() || this.pairingToken.get() != null;
    }

    /**
     * Blocks the caller until the pending task ends; with no pending task it returns the current
     * paired value unchanged.
     */
    public boolean finishPairing() {
        final Future<?> pending = this.pendingTask.get();
        if (pending != null) {
            try {
                pending.get();
            }
            catch (InterruptedException ex) {
                ApptimizeLogger.error(DevicePairingManager.logTag, DevicePairingManager.strings[12], ex);
                // Restores the interrupt status that the catch cleared, so callers can still see
                // it.
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ex) {
                ApptimizeLogger.error(DevicePairingManager.logTag, DevicePairingManager.strings[13], ex);
            }
            // Cleared even after a failure, so a later refreshToken can submit a new task.
            this.pendingTask.set(null);
            if (this.started.get()) {
                this.paired.set(true);
                suppressPairingPrompt(this.context);
                if (!RuntimeFlags.flag) {
                    return this.paired.get();
                }
            }
            // Reached when started is false; paired is then returned unchanged.
            ApptimizeLogger.warn(DevicePairingManager.logTag, DevicePairingManager.strings[11] + this.pairingToken.get());
        }
        return this.paired.get();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Stores true under the strings[5] key; finishPairing calls this once pairing succeeds.
     */
    public static void suppressPairingPrompt(final Context context) {
        SettingsStore.getInstance().setBoolean(context, DevicePairingManager.strings[5], true);
        ApptimizeLogger.debug(DevicePairingManager.logTag, DevicePairingManager.strings[6]);
    }

    public void requestPairing(final Listenable listenable) {
        if (listenable == null) {
            return;
        }
        // Registers only for an enabled, still-unpaired manager; the callback receives this
        // manager.
        if (this.enabled && !this.paired.get()) {
            new PairingRequest(this.context).register(listenable);
            listenable.addListener(new PairingCallback(this, null));
        }
    }

    public void setListener(final LiveLink value) {
        this.listener.set(value);
    }

    final void notifyListener() {
        final LiveLink liveLink = this.listener.get();
        if (liveLink != null) {
            // The LiveLink is enabled only when both paired and enabled hold.
            liveLink.setEnabled(this.paired.get() && this.enabled);
        }
    }

    /**
     * Expiry is now plus 3,600,000 ms, which is one hour. Each nextInt(65535) yields 0 to 65534,
     * and both numbers are formatted with the strings[4] pattern. The code, its expiry and a false
     * flag are saved before the code is returned.
     */
    public static String generatePairingCode(final Context context) {
        final Date date = new Date(new Date().getTime() + 3600000L);
        final SecureRandom secureRandom = new SecureRandom();
        final String format = String.format(DevicePairingManager.strings[4], secureRandom.nextInt(65535), secureRandom.nextInt(65535));
        SettingsStore.getInstance().setString(context, DevicePairingManager.strings[3], format);
        SettingsStore.getInstance().setDate(context, DevicePairingManager.strings[2], date);
        SettingsStore.getInstance().setBoolean(context, DevicePairingManager.strings[1], false);
        return format;
    }

    public static String getStoredToken(final Context context) {
        final String string = SettingsStore.getInstance().getString(context, DevicePairingManager.strings[8], (String)null);
        final Date date = SettingsStore.getInstance().getDate(context, DevicePairingManager.strings[7], (Date)null);
        // A missing token or date gives null; an expiry equal to the current instant still passes,
        // because before is strict.
        if (string == null || date == null || date.before(new Date())) {
            return null;
        }
        return string;
    }

    /**
     * Moves the expiry to one hour past now, under the strings[0] key, only when a valid token
     * exists; otherwise nothing is written.
     */
    public static String renewToken(final Context context) {
        final String storedToken = getStoredToken(context);
        if (storedToken == null) {
            return null;
        }
        final Date date = new Date(new Date().getTime() + 3600000L);
        SettingsStore.getInstance().setDate(context, DevicePairingManager.strings[0], date);
        return storedToken;
    }

    final void refreshPairing() {
        this.refreshToken();
    }

    static {
        // Each entry is decoded once at class load, so later lookups use the interned results.
        final String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int index = 0; index < arrayOfString.length; index++) {
            arrayOfString[index] = decode(arrayOfString[index]);
        }
        strings = arrayOfString;
        logTag = DevicePairingManager.class.getSimpleName();
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so index 7 uses the key for 7 % 5 = 2; XORing
            // again with the same key restores the input.
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
