/*
 * Holds the SDK's experiment state and moves it between two managers: records go to a base manager
 * or to a default manager, and an atomic reference says which one is active, so isCurrent() is
 * true whenever the active one is not the base manager. Incoming configs pass through recordEvent
 * or recordOrDefer, then through wrapped callbacks into applyChange and processEvent. Those run
 * visitor pipelines over the config to build buckets, keys, flags and results. persistState
 * installs the resulting CachedState, queues an update task on a background dispatcher and pushes
 * the same data through a component bridge. Most state-changing methods lock this instance, while
 * the active-manager and snapshot references are atomics read without the lock.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;

public class Sdk implements Clock {

    /** Tag for logging. */
    static final String TAG;

    /**
     * Manager installed as active at construction; isCurrent() compares against this exact
     * instance, and recordEvent writes to it directly while another manager is active.
     */
    private final MetaMetaDataManager baseState;

    /**
     * Wraps the default DatabaseManager; the constructor activates it when it already holds a
     * record, sendEvent activates it again, and flushPending resets it before handing the base
     * manager back to currentState.
     */
    private final MetaMetaDataManager defaultState;

    private final String apiKey;

    private final String sessionId;

    /**
     * Latest CachedState; null until persistState or persistSnapshot installs one or flushEvents
     * loads one from the store. getTimestamp and getKeys fall back to empty sets while it is null.
     */
    private AtomicReference<CachedState> snapshot = new AtomicReference<CachedState>();

    /**
     * Event sinks wrapped around every dispatched callback through PreprocessorHolder.of.
     */
    private final List<EventSink> filters;

    private final ExperimentManager recorder;
    private final Tracker tracker;

    private final DatabaseManager source;

    /**
     * Supplies the attribute map that processEvent adds to the experiment context.
     */
    private AttributeMapView attributeMap;

    private String userId;

    /**
     * Counts handleRefresh calls while the default manager is active; sendEvent sets it back to
     * zero.
     */
    private AtomicInteger refreshCount = new AtomicInteger(0);

    /**
     * Copy-on-write, so iterating the listeners needs no lock while addListener appends under the
     * instance lock.
     */
    List<SdkListener> listeners = new CopyOnWriteArrayList<SdkListener>();

    private final ClientConfig context;

    /**
     * Active manager; set to the base manager here and later handed to CommonUtils.setAndReturn
     * with baseState or defaultState, so readers that do not lock, such as isCurrent and
     * getCurrentRecord, always see a whole reference.
     */
    private AtomicReference<MetaMetaDataManager> currentState =
            new AtomicReference<MetaMetaDataManager>();
    /**
     * Left null when a reflected handler lookup fails in the constructor.
     */
    private final ComponentBridge bridge;

    /**
     * Fed each config's extra items in processEvent, which then reads its sample id into the
     * context.
     */
    private final Sampler sampler;

    /**
     * Eighteen message and channel strings filled by the static initializer; every use reads a
     * fixed index, so changing the order in which the initializer's cases fill slots shifts every
     * message.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked string table.
    static {
        // Each pass of the outer decode loop turns the current encoded entry into one slot; target
        // and index name that slot, and next selects the case that handles the following pass.
        String[] strings = new String[18];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        // index 0 with next -1 means the first pass lands in the default case, which fills slot 0
        // and moves on to index 1 with next 0; case 0 then fills slot 1, and so on, until case 16
        // fills slot 17.
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // a one-character entry is decoded first; "<= 1" also sent an empty one there, which read work[0] and crashed
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            // State 1 checks whether every character has been processed and, if not, switches to
            // state 0; state 0 masks exactly one character and returns to state 1, so the two
            // states alternate once per character.
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key depends only on the character's position modulo 5, so positions
                        // 0 and 5 use the same key.
                        switch (pos % 5) {
                            case 0:
                                key = 19;
                                break;
                            case 1:
                                key = 51;
                                break;
                            case 2:
                                key = 1;
                                break;
                            case 3:
                                key = 73;
                                break;
                            default:
                                key = 122;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // limit is non-zero whenever this branch runs, so the inner loop exits
                        // after masking one character.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    // intern() makes the slot hold the JVM's canonical instance of the decoded
                    // text.
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = strings;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = strings;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = strings;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = strings;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = strings;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = strings;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            target = strings;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = decoded;
                            target = strings;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue decode;
                        case 11:
                            target[index] = decoded;
                            target = strings;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue decode;
                        case 12:
                            target[index] = decoded;
                            target = strings;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue decode;
                        case 13:
                            target[index] = decoded;
                            target = strings;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue decode;
                        case 14:
                            target[index] = decoded;
                            target = strings;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue decode;
                        case 15:
                            target[index] = decoded;
                            target = strings;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue decode;
                        case 16:
                            target[index] = decoded;
                            // Slot 17 is the last of the eighteen, so the loop ends here and the
                            // table is published to STRINGS.
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
        STRINGS = strings;
        TAG = Sdk.class.getSimpleName();
    }

    /**
     * Wires the collaborators, picks the initial active manager and registers three reflected
     * handlers on a bridge built on the lifecycle's scheduler.
     */
    public Sdk(MetaMetaDataManager baseManager, DatabaseManager source,
            DatabaseManager defaultManager,
            List<EventSink> events, ExperimentManager recorder, Tracker tracker,
            Sampler sampler, String apiKey, String userId, String sessionId,
            ClientConfig lifecycle, AttributeMapView attributeMap) {
        super();
        // The base manager stays active unless the default manager turns out to hold a record.
        this.currentState.set(baseManager);
        baseState = baseManager;
        this.source = source;
        filters = events;
        this.recorder = recorder;
        this.tracker = tracker;
        this.sampler = sampler;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        context = lifecycle;
        this.attributeMap = attributeMap;

        setUserId(userId);

        ApptimizeLogger.info(TAG, STRINGS[11]);

        // The default manager is built here from the passed DatabaseManager rather than received
        // ready-made, so the defaultState instance that handleRefresh compares against belongs to
        // this object alone.
        defaultState = new MetaMetaDataManager(defaultManager, lifecycle, true);

        // Only a default manager that already has a record is activated at startup; the manager
        // returned from setAndReturn is reset straight away.
        if (defaultState.getRecord() != null) {
            CommonUtils.setAndReturn(currentState, defaultState).reset();
        }

        ComponentBridge local = null;
        // Each handler name from STRINGS is bound to a method of this class found by reflection
        // with the listed parameter types; the first signature has the same seven parameter types
        // as persistSnapshot.
        try {
            local = new BridgeBuilder(this)
                    .register(STRINGS[15],
                            Sdk.class.getDeclaredMethod("", Map.class, Map.class, Map.class,
                                    Map.class, Set.class, Set.class, List.class))
                    .register(STRINGS[13], Sdk.class.getDeclaredMethod(""))
                    .register(STRINGS[14], Sdk.class.getDeclaredMethod("", Map.class))
                    .build(lifecycle.getScheduler());
        } catch (NoSuchMethodException exception) {
            // A failed lookup is logged and construction goes on, so the bridge field is assigned
            // null.
            ApptimizeLogger.errorForced(TAG, STRINGS[12], exception);
        }

        bridge = local;

        setUserId(userId);
    }

    /**
     * Returns a combined Adler-32 checksum of the snapshot's test ids and keys, not a clock time:
     * CryptoUtils checksums each set and both results are folded into one running checksum, test
     * ids first. With no snapshot both sets are empty. Every bridge.invoke call passes this value,
     * so two calls made over the same snapshot contents pass the same number.
     */
    @Override
    public synchronized long getTimestamp() {
        Adler32 checksum = new Adler32();

        Set<Long> tests = new HashSet<Long>();
        Set<String> keys = new HashSet<String>();

        CachedState cachedState = snapshot.get();

        if (cachedState != null) {
            tests = cachedState.getTestIds();
            keys = cachedState.getKeys();
        }

        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(tests));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(keys));

        return checksum.getValue();
    }

    /**
     * The Clock lifecycle hooks do nothing in this class.
     */
    @Override
    public void start() { }

    @Override
    public void stop() { }

    @Override
    public void reset() { }

    /**
     * While a non-base manager is active, the record is written straight to baseState with its
     * last flag false and the callback completes at once. Otherwise recordOrDefer, without
     * forcing, decides whether the config must pass through the event sinks first.
     */
    public synchronized void recordEvent(ExperimentConfig experiment, String snapshotId,
                                         String userId, PreviousResults previousResults,
                                         Set<Long> ids, boolean uniquesOnly,
                                         ExperimentContext context, CompletionCallback callback) {
        if (isCurrent()) {
            // Start time and last-received time are read from the dispatcher at the moment of
            // recording.
            MetaMetaDataVersion rec = new MetaMetaDataVersion(sessionId, snapshotId, userId,
                    this.context.getDispatcher().getStartTime(), this.context.getDispatcher().getLastReceived(),
                    experiment, ids, CommonUtils.getTag(), false);

            baseState.update(rec);

            callback.onSuccess();
        } else {
            recordOrDefer(experiment, snapshotId, userId, false,
                    previousResults, ids, uniquesOnly, context, callback);
        }
    }

    public CachedState getSnapshot() {
        return snapshot.get();
    }

    public synchronized void flushEvents(PreviousResults previousResults,
                                         Set<Long> ids, boolean uniquesOnly,
                                         ExperimentContext context, CompletionCallback callback) {
        MetaMetaDataManager manager = currentState.get();
        MetaMetaDataVersion rec = manager.getRecord();

        if (rec != null) {
            MetaData config = rec.getMetaData();

            // Experiment configs are replayed through FlushCallback, which carries everything
            // applyChange needs; any other metadata makes the cached state reload from the store
            // instead.
            if (config instanceof ExperimentConfig) {
                dispatchOnce(config,
                        new FlushCallback(this, manager, config, previousResults, rec, ids,
                                uniquesOnly, context, callback));
            } else {
                // Disk writes are allowed on this thread only for the load, and the previous
                // policy is restored in finally even if loading throws.
                StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
                try {
                    CachedState loaded = ConfigLoader.loadConfig(source.getStore(), this.context);
                    // getAndSet hands the replaced snapshot to postUpdate, so the queued task
                    // receives both the old and the new state.
                    postUpdate(snapshot.getAndSet(loaded), loaded, UpdateSource.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(policy);
                }
                dispatchOnce(config, new ReloadCallback(this, callback));
            }
            return;
        }

        // With no record on the active manager there is nothing to flush, so the callback
        // completes right after the debug log.
        ApptimizeLogger.debugForced(TAG, STRINGS[16]);
        callback.onSuccess();
    }

    /**
     * Runs processEvent unless the manager now holds a config newer than the one being applied;
     * equal versions still apply. For example, a held version 5 skips a config of version 4 but
     * applies one of version 5 or 6. The config must be an ExperimentConfig, since it is cast
     * without a check.
     */
    synchronized void applyChange(MetaMetaDataManager manager, MetaData config,
                 PreviousResults previousResults, MetaMetaDataVersion rec,
                 Set<Long> ids, boolean uniquesOnly, ExperimentContext context) {
        boolean outdated = false;

        MetaMetaDataVersion current = manager.getRecord();

        if (current != null) {
            MetaData currentConfig = current.getMetaData();

            if (currentConfig.getVersion() > config.getVersion()) {
                outdated = true;
            }
        }

        if (!outdated) {
            processEvent((ExperimentConfig) config, previousResults, rec, ids, uniquesOnly, context);
        }
    }

    public void setUserId(String id) {
        userId = id;
    }

    static CompletionCallback wrapCallback(MetaData config,
                                            PreprocessorHolder<EventSink> sinks,
                                            CompletionCallback callback) {
        return new PreprocessingCallback(sinks, callback, config);
    }

    /* package */ static CompletionCallback wrapStreamCallback(MetaData config,
                                                        PreprocessorHolder<EventSink> holder,
                                                        CompletionCallback callback) {
        return new StreamCallback(holder, callback, config);
    }

    /**
     * Both dispatch helpers wrap the callback with every filter and call onSuccess on the wrapper
     * at once; they differ only in the wrapper type, PreprocessingCallback here and StreamCallback
     * below.
     */
    private void dispatch(MetaData data, CompletionCallback callback) {
        wrapCallback(data, PreprocessorHolder.of(filters), callback).onSuccess();
    }

    private void dispatchOnce(MetaData data, CompletionCallback callback) {
        wrapStreamCallback(data, PreprocessorHolder.of(filters), callback).onSuccess();
    }

    /* package */ void handleRefresh() {
        if (context.getScheduler().isEnabled()) {
            if (isCurrent()) {
                if (currentState.get() == defaultState) {
                    int count = refreshCount.incrementAndGet();
                    if (count == 1) {
                        defaultState.reset();
                    } else if (count == 2) {
                        flushPending();
                    }
                }
            }
        }
    }

    /**
     * Activates the default manager for a config, as handleMessage does after parsing one: the
     * counter restarts, the manager is reset and committed, the config is submitted without a
     * callback under an empty snapshot id and a null user id, and the config's JSON goes out over
     * the bridge.
     */
    public void sendEvent(ExperimentConfig config) {
        refreshCount.set(0);

        MetaMetaDataManager manager = CommonUtils.setAndReturn(currentState, defaultState);

        ApptimizeLogger.info(TAG, STRINGS[0]);
        manager.reset();
        manager.commit();

        recorder.submitRequestNoCallback(config, "", null, true);

        try {
            bridge.invoke(STRINGS[1], getTimestamp(),
                    new Object[]{Equality.convert(config.toJson())});
        } catch (JSONException exception) {
            ApptimizeLogger.warningForced(TAG, STRINGS[2], exception);
            context.getStorage().record(LogLevel.ERROR, exception);
        }
    }

    /**
     * Reverses sendEvent: resets the default manager, hands the base manager to currentState,
     * resubmits the base record's experiment config with that record's own snapshot and user ids,
     * and calls the bridge with a single null argument.
     */
    public void flushPending() {
        defaultState.reset();

        MetaMetaDataManager manager = CommonUtils.setAndReturn(currentState, baseState);
        MetaMetaDataVersion rec = manager.getRecord();

        MetaData config = null;

        if (rec != null) {
            config = rec.getMetaData();
        }

        // instanceof is false for null, so rec is non-null whenever the submit runs.
        if (config instanceof ExperimentConfig) {
            recorder.submitRequestNoCallback((ExperimentConfig) config, rec.getSnapshotId(),
                    rec.getUserId(), true);
        }

        bridge.invoke(STRINGS[10], getTimestamp(), new Object[]{null});
    }

    public void handleMessage(Map<Object, Object> message) {
        // A null message means leaving the default state through flushPending.
        if (message == null) {
            flushPending();
            return;
        }
        ExperimentConfig config = null;
        try {
            config = ExperimentConfig.fromJson(Equality.convert(message), context);
        } catch (JSONException exception) {
            ApptimizeLogger.warningForced(TAG, STRINGS[9], exception);
            context.getStorage().record(LogLevel.ERROR, exception);
        }

        if (config != null) {
            sendEvent(config);
        }
    }

    /**
     * Builds a record flagged true from the config and compares it with the active manager's
     * current record. A forced call or a stale record goes through dispatch with
     * MetaDataUpdateCallback, which carries the config's version for the later comparison in
     * applyChange; otherwise the new record simply replaces the manager's and the callback
     * completes.
     */
    synchronized void recordOrDefer(ExperimentConfig config, String snapshotId,
            String userId, boolean force, PreviousResults previousResults,
            Set<Long> ids, boolean uniquesOnly, ExperimentContext experimentContext,
            CompletionCallback callback) {
        MetaMetaDataManager manager = currentState.get();

        MetaMetaDataVersion original = manager.getRecord();
        MetaMetaDataVersion current = new MetaMetaDataVersion(sessionId, snapshotId, userId,
                context.getDispatcher().getStartTime(), this.context.getDispatcher().getLastReceived(),
                config, ids, CommonUtils.getTag(), true);

        if (force || isStale(original, current)) {
            int version = config.getVersion();

            dispatch(config, new MetaDataUpdateCallback(this, manager, version,
                    callback, current, config, previousResults, ids, uniquesOnly,
                    experimentContext));
        } else {
            manager.update(current);

            callback.onSuccess();
        }
    }


    /**
     * Copies each bucket's values into a fresh HashMap under the same key, giving the map-of-maps
     * form that decodeBuckets reads back.
     */
    private static Map<String, Map<Object, Object>> encodeBuckets(Map<String, Bucket> buckets) {
        Map<String, Map<Object, Object>> json = new HashMap<String, Map<Object, Object>>();

        for (Map.Entry<String, Bucket> entry : buckets.entrySet()) {
            json.put(entry.getKey(), new HashMap<Object, Object>(entry.getValue().getValues()));
        }

        return json;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Bucket> decodeBuckets(Map<String, Map<Object, Object>> json)
            throws JSONException, SdkException {
        Map<String, Bucket> buckets = new HashMap<String, Bucket>();

        for (Map.Entry<String, Map<Object, Object>> entry : json.entrySet()) {
            try {
                buckets.put(entry.getKey(), (Bucket) BaseBucket
                        .fromJson(Equality.convert(entry.getValue()), context));
            } catch (ClassCastException cast) {
                // A decoded object that is not a Bucket is reported as a JSONException, so callers
                // handle it with the other parse errors.
                throw new JSONException(cast.getMessage());
            }
        }

        return buckets;
    }

    /**
     * Rebuilds a CachedState from plain maps and lists in the same shape that persistState sends.
     * Everything is parsed before the swap, so a JSON or SDK exception leaves the current snapshot
     * untouched and is only logged and recorded; a successful swap queues an update marked CACHE.
     */
    private synchronized void persistSnapshot(Map<Object, Object> rec,
                                            Map<String, Map<Object, Object>> persistentValues,
                                            Map<String, Map<Object, Object>> transientValues,
                                            Map<String, Long> keys,
                                            Set<Long> ids, Set<String> uniques,
                                            List<Object> flags) {
        try {
            MetaMetaDataVersion record = MetaMetaDataVersion.fromJson(Equality.convert(rec), context);

            Map<String, Bucket> persistent = decodeBuckets(persistentValues);
            Map<String, Bucket> transient_ = decodeBuckets(transientValues);

            CachedState cachedState = new CachedState(record, persistent, transient_,
                    keys, ids, uniques, Flags.fromJson(Equality.convert(flags)));

            CachedState old = snapshot.getAndSet(cachedState);

            postUpdate(old, cachedState, UpdateSource.CACHE);
        } catch (JSONException exception) {
            ApptimizeLogger.warningForced(TAG, STRINGS[3], exception);
            context.getStorage().record(LogLevel.ERROR, exception);
        } catch (SdkException exception) {
            ApptimizeLogger.warningForced(TAG, STRINGS[4], exception);
            context.getStorage().record(LogLevel.ERROR, exception);
        }
    }

    /**
     * Installs the new snapshot and queues a LOCAL update before serializing anything, so a
     * serialization failure still leaves the snapshot in place. getTimestamp runs after the swap,
     * so the bridge call carries the checksum of the new test ids and keys.
     */
    private synchronized void persistState(MetaMetaDataVersion record,
                                           Map<String, Bucket> persistent,
                                           Map<String, Bucket> transient_,
                                           Map<String, Long> keys,
                                           Set<Long> ids, Set<String> uniques,
                                           List<Flags> flags) {
        CachedState cachedState = new CachedState(record, persistent, transient_,
                keys, ids, uniques, flags);

        CachedState old = snapshot.getAndSet(cachedState);

        postUpdate(old, cachedState, UpdateSource.LOCAL);

        try {
            bridge.invoke(STRINGS[5], getTimestamp(), new Object[]{
                    Equality.convert(record.getAttributes()),
                    encodeBuckets(persistent),
                    encodeBuckets(transient_),
                    keys, ids, uniques, Equality.convert(Flags.toJsonArray(flags))});
        } catch (JSONException exception) {
            ApptimizeLogger.warningForced(TAG, STRINGS[6], exception);
            context.getStorage().record(LogLevel.ERROR, exception);
        }
    }

    /**
     * Runs one experiment config against the current context, collecting buckets, order keys,
     * results, test ids, needed keys and flags in fresh containers, then installs them as the new
     * snapshot and queues the results.
     */
    synchronized void processEvent(ExperimentConfig config, PreviousResults previousResults,
            MetaMetaDataVersion metaDataVersion, Set<Long> ids, boolean uniqueTestOnly,
            ExperimentContext experimentContext) {

        // previousList starts as a copy of the old items and later gains every old result that
        // this run did not replace.
        List<Object> previousList = new ArrayList<Object>(previousResults.getItems());
        Map<Long, PreviousResult> previous = previousResults.getResultMap();

        // Feed the config's extra items to the sampler.
        sampler.sample(config.getExtraItems(), experimentContext);

        // Construct an experiment context for use in results handling.
        experimentContext = experimentContext
                .withSampleId(sampler.getSampleId())
                .withAttributes(attributeMap.getAttributeMap())
                .withPriority(config.getVersion());

        Map<String, Bucket> persistent = new HashMap<String, Bucket>();
        Map<String, Bucket> transient_ = new HashMap<String, Bucket>();
        Map<String, Long> orderKeys = new HashMap<String, Long>();
        Map<Long, PreviousResult> results = new HashMap<Long, PreviousResult>();
        Set<Long> allTests = new HashSet<Long>();
        Set<String> keysNeeded = new HashSet<String>();
        List<Flags> flags = new ArrayList<Flags>();

        SettingsBuilder settings = SettingsBuilder.defaults();

        // preGraduation is true when any primary target evaluates to false or null; a null target
        // list counts as matching, so it is false then.
        boolean preGraduation = !allMatch(config.getPrimaryTargets(),
                experimentContext);

        // Request ordering is built only when no specific tests are requested or only unique tests
        // are wanted.
        if (ids.isEmpty() || uniqueTestOnly) {
            configureRequest(config, persistent, orderKeys, flags, experimentContext, context);
        }

        keysNeeded = collectKeys(config, ids, experimentContext);

        // configureEvent reads the old result map and fills results, and it writes into the same
        // orderKeys and flags that configureRequest may already have filled.
        configureEvent(config, previous, results, transient_, allTests, orderKeys,
                flags, settings, ids, experimentContext, apiKey, userId, context);

        // Collect the flags of branches whose conditions match.
        for (SessionNode branch : config.getBranches()) {
            // A branch is flagged when any required condition holds, or else when all optional
            // conditions hold and preGraduation is false; an empty required list never matches,
            // while a null optional list always does.
            if (anyMatches(branch.getRequiredConditions(), experimentContext)) {
                flags.add(branch.getFlag());
            } else if (allMatch(branch.getOptionalConditions(), experimentContext) &&
                    !preGraduation) {
                flags.add(branch.getFlag());
            }
        }

        // Carry over previous results that were not replaced.
        for (Map.Entry<Long, PreviousResult> pair : previous.entrySet()) {
            if (!results.containsKey(pair.getKey())) {
                previousList.add(pair.getValue());
            }
        }

        // Store the updated data and state information.
        tracker.register(settings.build());

        persistState(metaDataVersion, transient_, persistent, orderKeys, allTests, keysNeeded,
                flags);

        // sendBatch queues these results on the background dispatcher and then calls the bridge.
        sendBatch(new PreviousResults(results, previousList, -1L));

        ApptimizeLogger.verboseForced(TAG, STRINGS[8] + keysNeeded);
        ApptimizeLogger.infoForced(TAG, STRINGS[7]);
    }

    /**
     * A null evaluation counts as no match, and an empty list returns false.
     */
    private static boolean anyMatches(List<Condition> conditions,
            ExperimentContext context) {
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(context);
            if (result != null && result) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list returns true; the first false or null evaluation returns false without
     * checking the rest.
     */
    private static boolean allMatch(List<Condition> conditions,
            ExperimentContext context) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(context);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same TestSetFilter and ContextFilter objects serve as pipeline stages and are also
     * attached to the collector, so the collector can use the filters' state during the walk; the
     * key set is read once accept returns.
     */
    private static Set<String> collectKeys(ExperimentConfig config, Set<Long> requiredTests,
            ExperimentContext experimentContext) {
        KeyCollector collector = new KeyCollector();
        TestSetFilter testSetVisitor = new TestSetFilter(requiredTests);
        KeyCollector.setTestSet(collector, testSetVisitor);
        ContextFilter contextVisitor = new ContextFilter(experimentContext);
        KeyCollector.setContext(collector, contextVisitor);
        Pipeline collectKeys = new Pipeline(collector);
        collectKeys.add(testSetVisitor);
        collectKeys.add(contextVisitor);
        config.accept(collectKeys);
        return KeyCollector.getKeys(collector);
    }

    /**
     * Builds a visitor graph and walks the config through it once. The KeyedFilter head carries
     * the API key and user id and passes nodes to a pair visitor that fans out to the value,
     * config and settings visitors. Filters are added in a fixed order, the same filter objects
     * are also linked into the key and value visitors, and FilterVisitor points back at the head.
     * Results land in the maps, sets, list and settings builder passed in.
     */
    private static void configureEvent(ExperimentConfig config,
            Map<Long, PreviousResult> results, Map<Long, PreviousResult> parsed,
            Map<String, Bucket> persistent, Set<Long> allTests,
            Map<String, Long> orderKeys, List<Flags> flags,
            SettingsBuilder settings, Set<Long> requiredTests,
            ExperimentContext experimentContext, String apiKey,
            String userId, ClientConfig context) {
        ConfigVisitor configVisitor =
                new ConfigVisitor(results, parsed, allTests, persistent,
                        orderKeys, flags, context);
        ValueVisitor valueVisitor = new ValueVisitor(null);
        SettingsVisitor settingsVisitor =
                new SettingsVisitor(settings);
        PairVisitor pairVisitor =
                new PairVisitor(valueVisitor,
                        new PairVisitor(configVisitor, settingsVisitor));
        ContextFilter contextVisitor =
                new ContextFilter(experimentContext);
        FilterVisitor primary = new FilterVisitor();
        KeyVisitor keyVisitor = new KeyVisitor();
        TestSetFilter testSetVisitor =
                new TestSetFilter(requiredTests);
        PassthroughTypeAdapter passthroughTypeAdapter = new PassthroughTypeAdapter();
        KeyedFilter pipeline = new KeyedFilter(apiKey, userId, pairVisitor);
        pipeline.add(contextVisitor);
        pipeline.add(testSetVisitor);
        pipeline.add(primary);
        pipeline.add(keyVisitor);
        pipeline.add(passthroughTypeAdapter);
        KeyVisitor.setPrimary(keyVisitor, primary);
        KeyVisitor.setContext(keyVisitor, contextVisitor);
        KeyVisitor.setTestSet(keyVisitor, testSetVisitor);
        FilterVisitor.setFilter(primary, pipeline);
        ValueVisitor.setContext(valueVisitor, contextVisitor);
        ValueVisitor.setTestSet(valueVisitor, testSetVisitor);
        ValueVisitor.setNext(valueVisitor, keyVisitor);
        SettingsVisitor.setNext(settingsVisitor, keyVisitor);
        ConfigVisitor.setNext(configVisitor, passthroughTypeAdapter);
        ConfigVisitor.setSibling(configVisitor, keyVisitor);
        config.accept(pipeline);
    }

    /**
     * OrderVisitor writes into orders, tests and flags, with an OrderWrapper after it and the
     * context filter attached, and the walk runs through a FilteredPipeline built from those
     * three.
     */
    private static void configureRequest(ExperimentConfig config, Map<String, Bucket> orders,
            Map<String, Long> tests, List<Flags> flags, ExperimentContext experimentContext,
            ClientConfig context) {
        OrderVisitor dependencyVisitor = new OrderVisitor(orders, tests, flags, context);
        OrderWrapper orderWrapper = new OrderWrapper();
        OrderVisitor.setNext(dependencyVisitor, orderWrapper);
        ContextFilter contextVisitor = new ContextFilter(experimentContext);
        OrderVisitor.setContext(dependencyVisitor, contextVisitor);

        config.accept(
                new FilteredPipeline(dependencyVisitor)
                        .add(contextVisitor)
                        .add(orderWrapper));
    }

    /**
     * Example: an original at version 3 for user u and snapshot s, checked against a new record at
     * version 3 with the same user and snapshot, is not stale, so recordOrDefer updates in place;
     * raising the new version to 4 or changing either id makes it stale.
     */
    private static boolean isStale(MetaMetaDataVersion original, MetaMetaDataVersion currentState) {
        if (original == null ||
            currentState.getMetaData().getVersion() > original.getMetaData().getVersion() ||
            !(original.getMetaData() instanceof ExperimentConfig) ||
            !currentState.getUserId().equals(original.getUserId()) ||
            !currentState.getSnapshotId().equals(original.getSnapshotId())) {
            return true;
        }

        return false;
    }

    public synchronized void addListener(SdkListener e) {
        listeners.add(e);
    }

    /**
     * Queues NewResultsTask on the background dispatcher, then calls the bridge with no arguments.
     */
    private synchronized void sendBatch(PreviousResults previous) {
        context.getDispatcher().submitTask(Scheduling.BACKGROUND, new NewResultsTask(this, previous));

        bridge.invoke(STRINGS[17], getTimestamp(), new Object[0]);
    }

    private synchronized void postReset() {
        context.getDispatcher().submitTask(Scheduling.BACKGROUND, new DispatchTask(this));
    }

    /**
     * Packs the old state, the new state and the source tag into one task on the background
     * dispatcher.
     */
    private synchronized void postUpdate(CachedState oldState, CachedState newState,
                                        UpdateSource source) {
        context.getDispatcher().submitTask(Scheduling.BACKGROUND,
                new DispatchToProcessesTask(this, oldState, newState, source));
    }

    /**
     * Compares by identity, so any manager other than baseState counts as current.
     */
    final boolean isCurrent() {
        return currentState.get() != baseState;
    }

    /**
     * Reads the active manager without locking; the record it returns may be null.
     */
    public MetaMetaDataVersion getCurrentRecord() {
        return currentState.get().getRecord();
    }

    /**
     * Returns the snapshot's test ids rather than its keys; with no snapshot it returns
     * Collections.emptySet, which cannot be modified.
     */
    public synchronized Set<Long> getKeys() {
        CachedState cachedState = snapshot.get();

        if (cachedState != null) {
            return cachedState.getTestIds();
        }

        return Collections.emptySet();
    }

}
