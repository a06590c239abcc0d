/*
 * Fetches metadata over HttpURLConnection on Scheduling.executor and tracks the fetch state for
 * its listeners. refresh builds a ConfigSync for the single metadata URL and blocks until that
 * sync's requests end. request, fetch and fetchNow open the connection and pass the outcome to an
 * HttpResponseListener, and the handle methods record a success, a 304, a failure or a timeout.
 * Data keeps the last metadata and its ETag under its own lock, while the state flags and the
 * callback depth are guarded by the store's monitor. update sends a copy of the flags to every
 * listener, and endCallback holds that report back until nested callbacks have finished.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Fetches the app's metadata from the metadata server over HTTP, keeps the fetch state and hands what it fetched to
 * its listeners (the experiment manager). The server's base address is the options' server URL; without one it is
 * the region's address, which is a hidden string.
 */
class ConfigStore {
    static final String TAG = ConfigStore.class.getSimpleName();
    /**
     * Used for both the connect timeout and the read timeout; refresh waits twice this long, 60000
     * ms, for its round.
     */
    static final int TIMEOUT_MS = 30000;
    static final long RETRY_DELAY_MS = 60000L;
    // The regions' server addresses and the metadata path are hidden strings.
    private static final String[] REGION_URLS = {"", ""};
    private static final String METADATA_PATH = "";

    /** Hears what the store fetched and how its fetch state changes. */
    interface Listener {
        void onMetadataReceived(JSONObject metadata, String urlsHash, String etag);

        void onStateChanged(EnumSet<StateFlag> states);
    }

    /** The last fetched metadata and the validator the server gave for it. */
    static final class Data {
        JSONObject metadata;
        String etag;
        String urlsHash;

        /**
         * One lock covers all three fields, so the metadata, etag and hash from one response are
         * always stored together.
         */
        synchronized void set(JSONObject metadata, String etag, String urlsHash) {
            this.metadata = metadata;
            this.etag = etag;
            this.urlsHash = urlsHash;
        }

        synchronized String etag() {
            return etag;
        }

        synchronized void reset() {
            metadata = null;
            etag = null;
            urlsHash = null;
        }
    }

    final ClientConfig clientConfig;
    final ApptimizeOptions options;
    final String appKey;
    final Data data = new Data();
    final Handler dispatcher = new Handler(Looper.getMainLooper());
    final StateRefresher refresher;
    final RefreshController controller;
    /**
     * Guarded by the store's monitor; code outside reads it only through the copy that getStates
     * returns.
     */
    private final EnumSet<StateFlag> states = EnumSet.noneOf(StateFlag.class);
    /**
     * Copy-on-write, so addListener can run while another thread is notifying listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    /**
     * Guarded by the store's monitor; counts callbacks that have begun and not yet ended.
     */
    private int callbackDepth;

    ConfigStore(ClientConfig clientConfig, ApptimizeOptions options, String appKey) {
        this.clientConfig = clientConfig;
        this.options = options;
        this.appKey = appKey;
        this.refresher = new StateRefresher(this, clientConfig);
        this.controller = new RefreshController(refresher, clientConfig);
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Fetches the metadata in the background, as at start-up. */
    void start() {
        // Returns at once; the fetch and its blocking wait run on the executor.
        Scheduling.executor.submit(new RefreshTask(refresher));
    }

    /** Coming to the foreground refreshes the metadata; says whether it will. */
    boolean onForeground() {
        controller.onForeground();
        // Returns true on every call.
        return true;
    }

    /** Forgets the fetched metadata and fetches it anew. */
    void reload() {
        final ConfigResetTask reset = new ConfigResetTask(this);
        final RefreshTask refresh = new RefreshTask(refresher);
        // Reset and refresh run in one task, so the refresh always starts after the reset and its
        // request carries no old etag.
        Scheduling.executor.submit(() -> {
            reset.run();
            refresh.run();
        });
    }

    String metadataUrl() {
        String base = options.getServerUrl();
        if (base == null) {
            // The ordinal table is 1-based, hence the minus one: a table value of 2 selects
            // REGION_URLS[1].
            base = REGION_URLS[ServerRegionOrdinals.ordinals[options.getServerRegion().ordinal()] - 1];
        }
        // Nothing is inserted between the parts, so the base and the path must already carry their
        // own separators.
        return base + METADATA_PATH + appKey;
    }

    /** Fetches the metadata now, on the calling thread; true when the store holds the server's current metadata. */
    boolean refresh() {
        List<String> urls = Collections.singletonList(metadataUrl());
        // The round's hash is the list's hashCode in hex; for a single URL that is 31 plus the
        // URL's hashCode.
        ConfigSync sync = new ConfigSync(this, urls, Integer.toHexString(urls.hashCode()));
        RequestResult result = sync.run(2L * TIMEOUT_MS);
        // The result's ordinal is mapped through EnumOrdinalMap.ordinalIndex. Mapped values 1 and
        // 4 return true, 3 logs the URLs as timed out, and every other value returns false.
        switch (EnumOrdinalMap.ordinalIndex[result.ordinal()]) {
            case 1:
            case 4:
                return true;
            case 3:
                ApptimizeLogger.warning(TAG, "timed out: " + urls);
                return false;
            default:
                return false;
        }
    }

    void onRefreshFailed() {
        refresher.refreshLater(RETRY_DELAY_MS);
    }

    void request(String url, String identityHash, HttpResponseListener<JSONObject> listener) {
        // Sends the stored etag, so an unchanged copy comes back as a 304, which reaches the
        // listener as onCancelled.
        fetch(url, data.etag(), new StringResponseReader(this, url, identityHash), new JsonParser(), listener);
    }

    void fetchConfig(final String url, final Set<String> tags, final FetchListener listener) {
        // Config fetches send no etag and keep the body as plain text; every outcome other than
        // success reports the URL as failed.
        fetch(url, null, new StringResponseReader(this, url, ""), body -> body, new HttpResponseListener<String>() {
            @Override
            public void onSuccess(String result, HttpURLConnection connection) {
                listener.onFetchSuccess(result, tags);
            }

            @Override
            public void onFailure(HttpURLConnection connection) {
                listener.onFetchFailure(url);
            }

            @Override
            public void onCancelled() {
                listener.onFetchFailure(url);
            }

            @Override
            public void onExpired() {
                listener.onFetchFailure(url);
            }
        });
    }

    <T> void fetch(final String url, final String etag, final ResponseReader<String> reader, final Parser<T> parser,
            final HttpResponseListener<T> listener) {
        // Returns at once; the request and every listener call happen on an executor thread.
        Scheduling.executor.submit(() -> fetchNow(url, etag, reader, parser, listener));
    }

    <T> void fetchNow(String url, String etag, ResponseReader<String> reader, Parser<T> parser, HttpResponseListener<T> listener) {
        // Stays null if new URL or openConnection throws, so onFailure can receive a null
        // connection.
        HttpURLConnection connection = null;
        try {
            T result;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (etag != null && !etag.isEmpty()) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                int code = connection.getResponseCode();
                // A 304 means the stored copy is current; it is reported as a cancel, not as a
                // success.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    listener.onCancelled();
                    return;
                }
                // Any other status, including other 2xx codes, is reported as a failure, with the
                // connection still open for the listener to inspect.
                if (code != HttpURLConnection.HTTP_OK) {
                    listener.onFailure(connection);
                    return;
                }
                InputStream input = connection.getInputStream();
                try {
                    result = parser.parse(reader.readString(input));
                } finally {
                    // The stream is closed even when reading or parsing throws; such an exception
                    // ends in onFailure below.
                    input.close();
                }
            } catch (SocketTimeoutException e) {
                // Covers both connect and read timeouts, since both are set to TIMEOUT_MS.
                listener.onExpired();
                return;
            } catch (Exception e) {
                ApptimizeLogger.warning(TAG, url, e);
                listener.onFailure(connection);
                return;
            }
            // This call is outside the inner try, so an exception thrown by onSuccess is not
            // reported as a failed request.
            listener.onSuccess(result, connection);
        } finally {
            if (connection != null) {
                // The disconnect waits until the listener call has returned, so listeners can
                // still read headers such as ETag.
                connection.disconnect();
            }
        }
    }

    synchronized void beginCallback() {
        callbackDepth++;
    }

    void endCallback() {
        // Only the outermost end notifies listeners. After two begins, the first end leaves the
        // depth at 1 and returns; the second brings it to 0 and calls update once the lock is
        // released.
        synchronized (this) {
            if (--callbackDepth > 0) {
                return;
            }
        }
        update();
    }

    /** A failed request begins its callback here: the stored metadata is no longer known to be current. */
    void markFailed() {
        synchronized (this) {
            states.add(StateFlag.PENDING);
            states.remove(StateFlag.COMPLETE);
        }
        // The caller must match this with a call to endCallback, which then reports the changed
        // flags.
        beginCallback();
    }

    void handleSuccess(JSONObject json, HttpURLConnection connection, String urlsHash) {
        // Null when the response has no ETag header, which leaves the next request without
        // If-None-Match.
        String etag = connection.getHeaderField("ETag");
        // Stored before the listeners run, so etag() already returns this response's value while
        // they are being notified.
        data.set(json, etag, urlsHash);
        synchronized (this) {
            states.add(StateFlag.COMPLETE);
        }
        for (Listener listener : listeners) {
            listener.onMetadataReceived(json, urlsHash, etag);
        }
    }

    void handleFailure(HttpURLConnection connection) {
        int code = -1;
        try {
            // -1 covers both a missing connection and a response code that could not be read.
            code = connection == null ? -1 : connection.getResponseCode();
        } catch (Exception ignored) {
            // the connection never got a response
        }
        ApptimizeLogger.warning(TAG, "failed: " + code);
    }

    void handleCancel() {
        synchronized (this) {
            // A 304 confirms the metadata already held, so the state counts as complete.
            states.add(StateFlag.COMPLETE);
        }
        ApptimizeLogger.debug(TAG, "not modified");
    }

    void handleExpired() {
        ApptimizeLogger.warning(TAG, "expired");
    }

    void storeConfig(String config, Set<String> tags) {
        // Every tag maps to the same text, and a later call overwrites it; ConcurrentHashMap
        // rejects a null tag or config with a NullPointerException.
        for (String tag : tags) {
            configs.put(tag, config);
        }
    }

    String getConfig(String tag) {
        return configs.get(tag);
    }

    synchronized void setStates(StateFlag first, boolean firstOn, StateFlag second, boolean secondOn, StateFlag third, boolean thirdOn) {
        // The third flag is applied first, so when a flag repeats, the first or second setting
        // wins: setStates(A, true, B, false, A, false) leaves A on.
        put(third, thirdOn);
        updateStates(first, firstOn, second, secondOn);
    }

    /**
     * Sets both flags and reports the new set to listeners, all within one hold of the monitor.
     */
    synchronized void updateStates(StateFlag first, boolean firstOn, StateFlag second, boolean secondOn) {
        put(first, firstOn);
        put(second, secondOn);
        update();
    }

    private void put(StateFlag flag, boolean on) {
        if (on) {
            states.add(flag);
        } else {
            states.remove(flag);
        }
    }

    synchronized EnumSet<StateFlag> getStates() {
        // The copy lets callers use the set outside the lock; the EnumSet overload of copyOf also
        // accepts an empty set.
        return EnumSet.copyOf(states);
    }

    /** Tells the listeners the current fetch state. */
    void update() {
        EnumSet<StateFlag> current = getStates();
        // Every listener gets the same snapshot, taken before any of them runs.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onStateChanged(current);
        }
    }
}
