/*
 * Accepts events, config requests, messages, batches, deletions and component lists, and stamps
 * each builder with tracker timings, the session id and filtered attributes. It then hands the
 * builder, with a priority, to a RequestQueue built around this object. Every queue method goes
 * through sendIfAllowed, which drops work once the queue reports stopped and otherwise runs
 * applyDefaults and then dispatch. The lifecycle methods forward straight to the queue.
 * loadPending and countPending read the persisted store while holding the PendingCounter monitor,
 * so the in-memory count and the stored rows are reset or read together.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventUploader implements FlushScheduler {
    static final String logTag = EventUploader.class.getSimpleName();

    public static boolean enabled = false;

    final DatabaseManager transport;
    private final AttributeMap attributeMap;
    final ClientConfig config;
    /**
     * Monitor shared by loadPending and countPending; its count is zeroed or added to the stored
     * row count while that monitor is held.
     */
    final PendingCounter counter;
    final TaskSubmitter sessionStore;

    /**
     * Read once from the tracker at construction and written into every outgoing builder through
     * setRetries; a later change of session in the tracker does not reach this instance.
     */
    final long sessionId;

    /**
     * Created last in the constructor; every lifecycle and queue call forwards to it, so none of
     * them may run before construction ends.
     */
    private RequestSink uploader;
    /**
     * Stays null if a method lookup in the constructor throws NoSuchMethodException; the failure
     * is logged, not rethrown.
     */
    ComponentBridge requestHandler;

    public EventUploader(DatabaseManager transport, AttributeMap attributeMap, ClientConfig config, PendingCounter counter, TaskSubmitter sessionStore) {
        this.transport = transport;
        this.attributeMap = attributeMap;
        this.config = config;
        this.counter = counter;
        this.sessionStore = sessionStore;

        this.sessionId = this.config.getTracker().getSessionId();

        try {
            this.requestHandler = new BridgeBuilder(this).register(STRINGS[0], EventUploader.class.getDeclaredMethod("", BaseRequestBuilder.class, FlushMode.class)).register(STRINGS[1], EventUploader.class.getDeclaredMethod("", String.class)).build(config.getScheduler());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorForced(logTag, STRINGS[2], e);
        }

        this.uploader = createUploader();
    }

    public void setUserId(String userId) {
        uploader.enqueueString(userId);
    }

    /**
     * The lifecycle methods map one-to-one onto queue calls with different names: flush calls
     * stop, pause calls beginFlush, start calls endFlush and stop calls flushAll. Check the queue
     * methods, not these names, before changing behaviour.
     */
    public void flush() {
        uploader.stop();
    }

    public void pause() {
        uploader.beginFlush();
    }

    public void start() {
        uploader.endFlush();
    }

    public void stop() {
        uploader.flushAll();
    }

    public void setFilters(Set<EventData> filters) {
        uploader.enqueueFlagged(filters);
    }

    /**
     * Protected hook between stamping and enqueueing, so an override sees builders that already
     * carry defaults; called directly, it skips the stopped check in sendIfAllowed.
     */
    protected void dispatch(BaseRequestBuilder<?, ?> builder, FlushMode priority) {
        sendNow(builder, priority);
    }

    /**
     * Events, messages, clears, batches and deletions are sent NORMAL; config requests, flushes
     * and component lists are sent IMMEDIATE.
     */
    protected void queueEvent(String name, EventData data, Map<String, Object> extras) {
        sendIfAllowed(LoggerBuilder.create().setEventName(name).setPayload(data).setEventParams(extras), FlushMode.NORMAL);
    }

    protected void queueRequest(String name, Map<String, Object> extras) {
        sendIfAllowed(ConfigRequestBuilder.create().setLabel(name).setParams(extras), FlushMode.IMMEDIATE);
    }

    protected void queueMessage(QueuedMessage message) {
        sendIfAllowed(PrefetchRequestBuilder.create().setWindow(message.getSortKey()).setFilter(message), FlushMode.NORMAL);
    }

    protected void queueFlush() {
        sendIfAllowed(ContextBuilder.create(ConfigHost.FLUSH), FlushMode.IMMEDIATE);
    }

    protected void queueClear() {
        sendIfAllowed(ContextBuilder.create(ConfigHost.CLEAR), FlushMode.NORMAL);
    }

    protected void queueBatch(int count, Set<Long> ids, List<QueuedMessage> sort) {
        sendIfAllowed(BundleRequestBuilder.create().setLimit(count).setIds(ids).setItems(sort), FlushMode.NORMAL);
    }

    protected void queueDeletion(Set<Long> ids, List<QueuedMessage> sort) {
        // Deletions receive the filtered attribute map twice: here as params, and again as extras
        // when applyTimestamp runs in sendIfAllowed.
        sendIfAllowed(BuilderBase.create().withIds(ids).withSortOrders(sort).withParams(attributeMap.filter(AttributeMap.createQuery())), FlushMode.NORMAL);
    }

    protected void queueComponents(List<Component> components) {
        sendIfAllowed(ComponentRequestBuilder.create().withComponents(components), FlushMode.IMMEDIATE);
    }

    protected void handleComponents(List<Component> components) {
    }

    /**
     * Clears the scheduler, then, holding the counter monitor, zeroes the count and reads every
     * stored row in one session. The reset comes before the query, so if queryAll throws, the
     * count is already zero and the exception propagates with no result.
     */
    protected List<JSONObject> loadPending() {
        config.getScheduler().clear();

        List<JSONObject> result = new ArrayList<JSONObject>();
        // Disk writes are allowed for the database work, and the old policy is restored in the
        // outer finally even when the query throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            DataStore store = transport.getStore();

            synchronized (counter) {
                counter.reset();

                TransactionOps access = store.openSession();
                try {
                    result = access.queryAll();
                    // Reached only when queryAll returns; finish runs in every case, so the
                    // session is always closed.
                    access.markSuccessful();
                } finally {
                    access.finish();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return result;
    }

    protected boolean hasPending() {
        // A disabled scheduler reports nothing pending without opening the store.
        if (!config.getScheduler().isEnabled()) return false;
        return countPending() != 0;
    }

    protected int countPending() {
        config.getScheduler().clear();

        int result = 0;
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            DataStore store = transport.getStore();

            synchronized (counter) {

                TransactionOps access = store.openSession();
                try {
                    // Stored rows plus the in-memory count, read under the same monitor
                    // loadPending uses, so a total is never taken halfway through a reset; for
                    // example, 3 rows and a count of 2 give 5.
                    result = access.count() + counter.getCount();
                    access.markSuccessful();
                } finally {
                    access.finish();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }


        return result;
    }

    protected void upload(List<JSONObject> batch, HttpURLConnection response) {
        uploader.enqueueResponse(batch, response);
    }

    private void sendNow(BaseRequestBuilder<?, ?> req, FlushMode priority) {
        uploader.enqueueRequest(req, priority);
    }

    private void sendIfAllowed(BaseRequestBuilder<?, ?> req, FlushMode priority) {
        // Once the queue reports stopped, new work is dropped silently and no defaults are
        // applied.
        if (uploader.isStopped()) return;

        applyDefaults(req);
        dispatch(req, priority);
    }

    /**
     * Start time and last-received are read from the tracker on every call, unlike sessionId,
     * which is fixed at construction.
     */
    void applyDefaults(BaseRequestBuilder<?, ?> builder) {
        long startTime = config.getTracker().getStartTime();
        long lastReceived = config.getTracker().getLastReceived();

        applyTimings(builder, startTime, lastReceived);
    }

    private void applyTimings(BaseRequestBuilder<?, ?> builder, long startTime, long lastReceived) {
        setTimings(builder, startTime, lastReceived);
        applyTimestamp(builder);
    }

    void applyTimestamp(BaseRequestBuilder<?, ?> builder) {
        // Each call builds a fresh query and overwrites the builder's extras with the filtered
        // attribute map.
        builder.setExtras(attributeMap.filter(AttributeMap.createQuery()));
    }

    /**
     * The mapping is positional: start time goes to setTimeout, last-received to setMaxAge and
     * sessionId to setRetries.
     */
    private void setTimings(BaseRequestBuilder<?, ?> builder, long startTime, long lastReceived) {
        builder.setTimeout(startTime);
        builder.setMaxAge(lastReceived);
        builder.setRetries(sessionId);
    }

    private RequestSink createUploader() {
        return new RequestQueue(this);
    }

    /**
     * Decoded once at class initialisation; entries 0 and 1 name the bridge registrations, and
     * entry 2 is the message logged when a lookup fails.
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
                // The mask is chosen by character index mod 5; for example, index 7 gives 7 % 5 =
                // 2, so mask 125. XORing with the same masks again returns the input, and each
                // result is interned.
                switch (i % 5) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                data[i] = (char) (data[i] ^ mask);
            }
            decoded[n] = new String(data).intern();
        }
        return decoded;
    }

}
