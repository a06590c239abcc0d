/*
 * Turns outgoing requests into ordered events. The public enqueue and flush methods only post task
 * objects to outer.sessionStore, and the static accessors at the end let other classes reach the
 * private steps. Each dispatched request is stamped with the current version name and a strictly
 * increasing timestamp. When it is finally sent, it also gets the next sequence number, is built
 * into an Event and is added to outer.counter. Stored plus deferred requests are capped at 1000:
 * the first overflow emits one capacity request and sets throttled until a response batch shows
 * nothing pending. While deferring is set, requests wait in deferredRequests until resendDeferred
 * sends or drops them.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

// Gives outgoing events sequence numbers and timestamps, caps how many are stored and hands them on in order.
class RequestQueue implements RequestSink {

    /**
     * Set only by stop and never cleared. It is checked before each step that could emit a
     * request, and volatile makes the unsynchronized reads see the update.
     */
    private volatile boolean stopped;
    /**
     * Last timestamp handed out; assignTimestamp keeps the values strictly increasing, and only
     * sendGapRequest moves it back.
     */
    private long lastTimestamp;
    /**
     * Last sequence number used; sendRequest gives sequenceNumber + 1, so the first request after
     * a fresh start gets 1.
     */
    private long sequenceNumber;
    /**
     * Number of events held in storage; reserveCapacity adds deferredRequests.size() to it before
     * comparing with the 1000 cap.
     */
    private int sentCount;
    /**
     * Set once the capacity request has gone out, so one overflow emits only one such request.
     */
    private boolean throttled;
    private String version;
    /**
     * Version asked for most recently. It differs from version when a switch was refused for lack
     * of room, and processResponse retries it.
     */
    private String pendingVersion;

    /**
     * Holds the latch of the flush in progress, or null when none is pending.
     */
    private AtomicReference<CountDownLatch> flushLatch;
    /**
     * Whether the previous handled request carried the ERROR handle; used to drop back-to-back
     * errors.
     */
    private boolean lastWasError;
    /**
     * Attribute map of the last handled request, or the unmodifiable copy restored by loadState;
     * null until one of these sets it.
     */
    private Map<String, Object> attributes;
    private List<BaseRequestBuilder<?, ?>> deferredRequests;
    private Handler handler;
    private final RequestSink self;
    private boolean deferring;
    final EventUploader outer;
    private static final String[] strings;

    /**
     * version and pendingVersion both start null. initIfEnabled may post a task before handler is
     * assigned, and handler stays null until ensureHandler creates it.
     */
    RequestQueue(final EventUploader outer) {
        this.outer = outer;
        self = this;
        stopped = false;
        lastTimestamp = 0;
        sequenceNumber = 0;
        sentCount = 0;
        throttled = false;
        version = null;
        pendingVersion = version;
        flushLatch = new AtomicReference<CountDownLatch>(null);
        lastWasError = false;
        deferring = false;
        deferredRequests = new ArrayList<BaseRequestBuilder<?, ?>>();
        initIfEnabled();
        handler = null;
    }

    /**
     * Synchronized and guarded, so outer.counter.stop runs only on the first call.
     */
    @Override
    public synchronized void stop() {
    if (!stopped) {
        stopped = true;
        outer.counter.stop();
    }
}

    @Override
    public synchronized boolean isStopped() {
    return stopped;
}

    /**
     * compareAndSet lets only the first caller install a latch and post a FlushTask. Further calls
     * do nothing until endFlush clears the slot.
     */
    @Override
    public void beginFlush() {
    final CountDownLatch latch = new CountDownLatch(1);
    if (flushLatch.compareAndSet(null, latch)) {
        outer.sessionStore.post(new FlushTask(this, latch));
    }
}

    /**
     * getAndSet empties the slot before counting down, so a new flush can begin at once. Calling
     * it with no flush pending does nothing.
     */
    @Override
    public void endFlush() {
    final CountDownLatch flushLatch1 = flushLatch.getAndSet(null);
    if (flushLatch1 != null) {
        flushLatch1.countDown();
    }
}

    @Override
    public void enqueueString(final String s) {
    outer.sessionStore.post(new UserIdTask(this, s));
}

    @Override
    public void enqueueRequest(final BaseRequestBuilder<?, ?> request, final FlushMode flushMode) {
    outer.sessionStore.post(new EntryAddTask(this, request, flushMode));
}

    @Override
    public void enqueueResponse(final List<JSONObject> jsonObjects, final HttpURLConnection urlConnection) {
    outer.sessionStore.post(new ResponseTask(this, jsonObjects, urlConnection));
}

    private void initIfEnabled() {
    if (outer.config.getScheduler().isEnabled()) {
        outer.sessionStore.post(new ForegroundSyncTask(this));
    }
}

    /**
     * Restores the sequence number, last timestamp, attributes, stored count and version from the
     * store's saved state, inside a session that is finished in every case. Disk writes are
     * allowed for this thread only while it runs; the previous StrictMode policy is put back
     * afterwards. With no saved state the fields keep their constructor values. A JSONException is
     * logged, and fields assigned before the failing read keep their new values.
     */
    private void loadState() {
    final StrictMode.ThreadPolicy threadPolicy;
    threadPolicy = StrictMode.allowThreadDiskWrites();
    try {
        final TransactionOps access = outer.transport.getStore().openSession();
        try {
            final JSONObject state = access.queryJson();
            final int i = access.count();
            access.markSuccessful();
            if (state != null) {
                sequenceNumber = Event.sequenceNumberOf(state);
                lastTimestamp = Event.timestampOf(state);
                attributes = Collections.unmodifiableMap(new HashMap<String, Object>(Event.attributesOf(state)));
                sentCount = i;
                version = Event.versionOf(state);
                pendingVersion = version;
            }
        }
        catch (JSONException exception2) {
            ApptimizeLogger.errorForced(EventUploader.logTag, RequestQueue.strings[7], exception2);
        }
        finally {
            access.finish();
        }
    }
    finally {
        StrictMode.setThreadPolicy(threadPolicy);
    }
}

    /**
     * A version switch emits a set request and a clear request, so it reserves room for two. The
     * set request is dispatched while version still holds the old name, because dispatch stamps
     * the current version. Then version changes, and the clear request is stamped with the new
     * name while carrying the old one as its payload. If room is refused, pendingVersion still
     * records s for processResponse to retry.
     */
    private void updateVersion(final String s) {
    if (!stopped) {
        pendingVersion = s;
        if (!CommonUtils.equalsNullSafe(version, s) && reserveCapacity(2)) {
            final VersionSetRequest versionSetRequest = VersionSetFactory.create();
            versionSetRequest.setVersion(s);
            outer.applyDefaults(versionSetRequest);
            dispatch(versionSetRequest);
            final String version = this.version;
            this.version = s;
            final VersionClearRequest versionClearRequest = VersionClearFactory.create();
            versionClearRequest.setVersion(version);
            outer.applyDefaults(versionClearRequest);
            dispatch(versionClearRequest);
        }
    }
}

    /**
     * updateAttributes runs even for requests that are then dropped. Two ERROR requests in a row
     * keep only the first. lastWasError is updated before the capacity check, so an error refused
     * for lack of room still suppresses the next error. Two slots cover the request and the gap
     * request that backfillIfStale may add.
     */
    private void handleRequest(final BaseRequestBuilder<?, ?> request, final FlushMode flushMode) {
    outer.config.getScheduler().clear();
    if (stopped) {
        return;
    }
    this.updateAttributes(request);
    final boolean isError = request.getHandle() == ConfigHost.ERROR;
    if (isError && lastWasError) {
        ApptimizeLogger.debug(EventUploader.logTag, RequestQueue.strings[6]);
        return;
    }
    lastWasError = isError;
    if (this.reserveCapacity(2)) {
        // Must run before dispatch, because dispatch advances lastTimestamp past the stale time.
        this.backfillIfStale(request);
        this.dispatch(request);
        if (flushMode == FlushMode.IMMEDIATE) {
            outer.counter.scheduleUpload();
        }
    }
}

    /**
     * Version and timestamp are stamped even on deferred requests, so timestamps follow arrival
     * order. Sequence numbers are given only later, in sendRequest.
     */
    private void dispatch(final BaseRequestBuilder<?, ?> baseRequestBuilder) {
    baseRequestBuilder.setName(version);
    assignTimestamp(baseRequestBuilder);
    if (deferring) {
        deferredRequests.add(baseRequestBuilder);
        if (!Event.strictFlow) {
            return;
        }
    }
    sendRequest(baseRequestBuilder);
}

    /**
     * Example: with sequenceNumber 41 the request gets 42, and 42 becomes the last number used.
     */
    private void sendRequest(final BaseRequestBuilder<?, ?> baseRequestBuilder) {
    baseRequestBuilder.setDelay(sequenceNumber + 1L);
    ++sequenceNumber;
    final Event record = baseRequestBuilder.build();
    outer.counter.add(record);
    ++sentCount;
}

    /**
     * Logs quietly when attributes change without an ATTRIBUTES_CHANGED request. Nothing is
     * flagged while attributes is still null, and the new map is adopted in every case.
     */
    private void updateAttributes(final BaseRequestBuilder<?, ?> baseRequestBuilder) {
    outer.config.getScheduler().clear();
    final Map<String, Object> extras = baseRequestBuilder.getExtras();
    if (attributes != null && !MapUtils.areEqual(extras, attributes) && baseRequestBuilder.getHandle() != ConfigHost.ATTRIBUTES_CHANGED) {
        ApptimizeLogger.errorQuiet(EventUploader.logTag, RequestQueue.strings[5]);
    }
    attributes = extras;
}

    /**
     * Example: sentCount 997 plus 1 deferred gives stored 998. Needing 2 makes 1000, which is
     * allowed. Needing 3 makes 1001, so a capacity request with count 998 is dispatched past the
     * cap and throttled is set. After that, calls return false at once until processResponse
     * resets throttled.
     */
    private boolean reserveCapacity(final int needed) {
    final int stored = sentCount + deferredRequests.size();
    if (!throttled && stored + needed <= 1000) {
        return true;
    }
    if (throttled) {
        return false;
    }
    final CapacityRequest capacityRequest = CapacityFactory.create();
    outer.applyDefaults(capacityRequest);
    capacityRequest.setCount(stored);
    dispatch(capacityRequest);
    throttled = true;
    return false;
}

    /**
     * Uses the request's own maxAge when it is newer, otherwise lastTimestamp + 1. With
     * lastTimestamp 5000, maxAge 4000 gets 5001 and maxAge 6000 gets 6000.
     */
    private void assignTimestamp(final BaseRequestBuilder<?, ?> baseRequestBuilder) {
    if (baseRequestBuilder.getMaxAge() > lastTimestamp) {
        baseRequestBuilder.setInterval(baseRequestBuilder.getMaxAge());
        lastTimestamp = baseRequestBuilder.getMaxAge();
        if (!Event.strictFlow) {
            return;
        }
    }
    baseRequestBuilder.setInterval(lastTimestamp + 1L);
    ++lastTimestamp;
}

    /**
     * Stale means at least 60000 behind the last timestamp: maxAge 40000 against lastTimestamp
     * 100000 triggers a gap request.
     */
    private void backfillIfStale(final BaseRequestBuilder<?, ?> baseRequestBuilder) {
    if (baseRequestBuilder.getMaxAge() <= lastTimestamp - 60000L) {
        this.sendGapRequest(baseRequestBuilder.getMaxAge(), baseRequestBuilder.getTimeout());
    }
}

    /**
     * The parameter shadows the field; this.lastTimestamp is the field. The gap request records
     * the expected next timestamp (the old last + 1) and the actual stale one. The field is then
     * rewound to actual - 1, so the gap request and the stale request are timestamped from the
     * stale time. Example: last 100000 and stale 40000 give expected 100001, and the field becomes
     * 39999.
     */
    private void sendGapRequest(final long lastTimestamp, final long timeout) {
    if (stopped) {
        return;
    }
    final GapRequest request = GapFactory.create();
    outer.applyTimestamp(request);
    request.setTimestamp(lastTimestamp);
    request.setTimeout(timeout);
    request.setSessionId(outer.sessionId);
    final long lastTimestamp2 = this.lastTimestamp + 1L;
    this.lastTimestamp = lastTimestamp - 1L;
    request.setExpectedTimestamp(lastTimestamp2).setActualTimestamp(lastTimestamp);
    this.dispatch(request);
}

    /**
     * Saves a non-empty batch into the store's event queue in one transaction while holding
     * outer.counter's monitor. It recomputes sentCount from the queue plus the counter and clears
     * throttled when that count is 0. It then adds a response-entry request if there is room,
     * retries a pending version switch, persists the counter's events into the queue and commits.
     * Without a commit, throttled returns to its earlier value.
     */
    public void processResponse(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        final boolean strictFlow = Event.strictFlow;
        outer.config.getScheduler().clear();
        if (list.size() == 0) {
            return;
        }
        final boolean throttled = this.throttled;
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        boolean committed = false;
        try {
            final DataStore store = outer.transport.getStore();
            synchronized (outer.counter) {
                final WriteOps queue = store.getEventQueue();
                try {
                    queue.saveJsonList(list);
                    this.sentCount = queue.count() + outer.counter.getCount();
                    if (this.sentCount == 0) {
                        this.throttled = false;
                    }
                    if (this.reserveCapacity(1)) {
                        this.dispatch(this.buildResponseEntry(list, httpURLConnection));
                    }
                    if (!CommonUtils.equalsNullSafe(this.pendingVersion, this.version)) {
                        this.updateVersion(this.pendingVersion);
                    }
                    outer.counter.persistTo(queue);
                    queue.markSuccessful();
                    committed = true;
                }
                finally {
                    queue.finish();
                    if (committed) {
                        outer.counter.onPersisted();
                        if (strictFlow) {
                            this.throttled = throttled;
                        }
                    }
                    else {
                        this.throttled = throttled;
                    }
                    // Recounted from outer.countPending whether or not the commit happened.
                    this.sentCount = outer.countPending();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * The batch is non-empty by processResponse's check, so get(0) is valid. First and last
     * sequence numbers and the server time each stay -1 when they cannot be read. An absent date
     * header logs at info, and an unparseable one logs an error with the header text.
     */
    private BaseRequestBuilder<?, ?> buildResponseEntry(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        outer.config.getScheduler().clear();
        long firstSeq = -1L;
        long lastSeq = -1L;
        try {
            firstSeq = Event.sequenceNumberOf(list.get(0));
            lastSeq = Event.sequenceNumberOf(list.get(list.size() - 1));
        }
        catch (JSONException ex) {
            ApptimizeLogger.errorForced(EventUploader.logTag, RequestQueue.strings[4], ex);
        }
        long hdr = -1L;
                final String headerField = httpURLConnection.getHeaderField(RequestQueue.strings[1]);
        readServerTime: {
            if (headerField != null) {
                try {
                    hdr = new SimpleDateFormat(RequestQueue.strings[3]).parse(headerField).getTime();
                    break readServerTime;
                }
                catch (ParseException ex2) {
                    ApptimizeLogger.error(EventUploader.logTag, RequestQueue.strings[0] + headerField, ex2);
                    if (!Event.strictFlow) {
                        break readServerTime;
                    }
                }
            }
            ApptimizeLogger.info(EventUploader.logTag, RequestQueue.strings[2]);
        }
        final ResponseEntryRequest responseEntryRequest = ResponseEntryFactory.create();
        outer.applyDefaults(responseEntryRequest);
        return responseEntryRequest.setServerTime(hdr).setFirstSequence(firstSeq).setLastSequence(lastSeq);
    }

    @Override
    public void flushAll() {
        outer.sessionStore.post(new EnableTask(this));
    }

    @Override
    public void enqueueFlagged(final Set<EventData> set) {
        outer.sessionStore.post(new WhitelistApplyTask(this, set));
    }

    /**
     * Ends deferring and sends deferred requests whose payload is null or in the given set. The
     * list is then cleared, so the other requests are dropped. Sent requests get sequence numbers
     * in the order they were deferred, and an upload is scheduled afterwards.
     */
    private void resendDeferred(final Set<EventData> set) {
        final boolean strictFlow = Event.strictFlow;
        if (!deferring) {
            return;
        }
        deferring = false;
        for (final BaseRequestBuilder<?, ?> baseRequestBuilder : deferredRequests) {
            final EventData payload = baseRequestBuilder.getPayload();
            if (payload != null && !set.contains(payload) && !strictFlow) {
                continue;
            }
            sendRequest(baseRequestBuilder);
            if (strictFlow) {
                break;
            }
        }
        deferredRequests.clear();
        outer.counter.scheduleUpload();
    }

    /**
     * Does nothing when EventUploader.enabled is false. Otherwise it starts a LooperThread on
     * first use, posts a latch task and blocks until that task runs, so earlier posts to the
     * handler have been handled. An interrupt ends the wait silently.
     */
    private void ensureHandler() {
        if (!EventUploader.enabled) {
            return;
        }
        if (handler == null) {
            final LooperThread t = new LooperThread(this);
            t.start();
            handler = new Handler(t.awaitLooper());
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        handler.post(new LatchCountDownTask(this, countDownLatch));
        try {
            countDownLatch.await();
        }
        catch (InterruptedException ex) {}
    }

    // Decodes the XOR-masked string constants.
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                // The key cycles through five values by position, as in the other string tables.
                switch (pos % 5) {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 72;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Static bridges that let other classes in the package reach this queue's private steps.
     */
    static void ensureHandler(final RequestQueue requestQueue) {
        requestQueue.ensureHandler();
    }

    static void updateVersion(final RequestQueue requestQueue, final String s) {
        requestQueue.updateVersion(s);
    }

    static void handleRequest(final RequestQueue requestQueue, final BaseRequestBuilder<?, ?> request, final FlushMode flushMode) {
        requestQueue.handleRequest(request, flushMode);
    }

    static void loadState(final RequestQueue requestQueue) {
        requestQueue.loadState();
    }

    /**
     * Returns the value just stored.
     */
    static boolean setDeferring(final RequestQueue requestQueue, final boolean deferring) {
        requestQueue.deferring = deferring;
        return deferring;
    }

    static void resendDeferred(final RequestQueue requestQueue, final Set<EventData> set) {
        requestQueue.resendDeferred(set);
    }

    /**
     * Returns the queue itself, as stored in the constructor.
     */
    static RequestSink getSelf(final RequestQueue requestQueue) {
        return requestQueue.self;
    }
}
