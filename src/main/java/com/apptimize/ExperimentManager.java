/*
 * Coordinates experiment state, attribute changes, event tracking and result uploads, and
 * delegates enrollment and metadata work to an Sdk that the constructor builds with this manager.
 * Attribute writes, forced-variant changes and user-id changes all lead to flushEvents, which
 * hands the current results, forced ids and a fresh ExperimentContext to the Sdk together with a
 * completion callback. Tracking and participation calls record into ResultsTracker, queue items on
 * EventUploader and ask ResultsPoster to schedule an upload, and uploadResults later posts a
 * snapshot taken under the lock. Listener notices are posted as tasks through TaskRunner and
 * AppUtils rather than called inline, and the cached test-info and winner-info maps are cleared
 * whenever enrollment changes. Once shutdown has set shutDown, most public methods return early,
 * and methods that touch state synchronize on this instance.
 */
package com.apptimize;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The synchronized methods and blocks below all share this instance's monitor; the listener lists
 * and listener references use concurrent types so they can be read without it.
 */
public class ExperimentManager {
    static final String TAG;
    private final TaskFactory taskFactory;
    private final MetaMetaDataManager metaDataManager;
    final ResultsPoster resultsPoster;
    final EventUploader eventUploader;
    private final ResultsTracker resultsTracker;
    private final AttributeMap attributeMap;
    private final Sampler sampler;
    private final AttributeRegistry attributeRegistry;
    private final VariantStore variantStore;
    final boolean shouldRefresh;
    private final boolean reportToTrackers;
    private final String appKey;
    private String customerUserId;
    private final AttributeStore dataStore;
    private final Context context;
    private final TaskSubmitter taskSubmitter;
    private final ClientConfig clientConfig;
    private ComponentBridge bridge;
    /**
     * Running sum of the refresh deltas passed to a(); sdk.handleRefresh runs only on a call that
     * brings the sum to exactly zero.
     */
    private int pendingRefreshCount = 0;
    /**
     * Set once by shutdown(); after that most public entry points check it first and return, or
     * return an empty value.
     */
    final AtomicBoolean shutDown = new AtomicBoolean(false);
    /**
     * Single listeners are swapped through AtomicReference, so the setters need no lock and each
     * post captures one consistent listener.
     */
    private final AtomicReference<Apptimize.OnExperimentRunListener> experimentRunListener = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestRunListener> testRunListener = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> enrollmentChangedListener = new AtomicReference<>();
    /**
     * Copy-on-write lists let notifyEvent and notifyTimestamp iterate without the lock while
     * listeners are added or removed.
     */
    final List<EnrollmentListener> enrollmentListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    final List<Apptimize.MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Test ids forced by the developer: restored from the persisted record at construction, passed
     * to every Sdk flush and request, and written back by persistForcedIds after each change.
     */
    private final Set<Long> forcedIds;
    private boolean forceSync;
    VariantMarkers variantMarkers;
    private List<AnalyticsTracker> analyticsTrackers;
    private Tracker tracker;
    /**
     * Null means stale: getTestInfo and getInstantUpdateOrWinnerInfo build and store a map on
     * their next call, and clearInfoCaches sets both back to null.
     */
    private AtomicReference<Map<String, ApptimizeTestInfo>> cachedTestInfo = new AtomicReference<>();
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> cachedWinnerInfo = new AtomicReference<>();
    /**
     * Stays null until onResults reads the defaults; trackEvent and filterEvents treat null as not
     * yet known and let every type through.
     */
    private Set<EventData> allowedEventTypes = null;
    /**
     * Holds the last flags passed to setMetadataState, starting empty, so the first non-empty set
     * counts as a change.
     */
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataState = new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    private final Sdk sdk;
    /**
     * True until the first foreground flush runs, either at the end of construction or in onStart;
     * compareAndSet in onStart lets only one caller perform it.
     */
    private AtomicBoolean firstStartPending = new AtomicBoolean(true);
    /**
     * Gates onStart so that, when a snapshot is present, the processed notice is not posted again
     * once this is set.
     */
    private Boolean experimentsProcessed = false;
    /**
     * Test ids already handled by participate since the last onResults, which clears the set, so a
     * second participation in the same round is ignored.
     */
    private final Set<Long> participatedTestIds = new HashSet<>();
    /**
     * String table filled once in the static block and read by fixed index for log text and
     * parameter keys.
     */
    private static final String[] P;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // Sized to the 74 encoded entries, so P[i] always comes from encoded[i].
        String[] decoded = new String[74];
        // Each entry is rebuilt char by char by XOR with one of five masks, chosen by the char's
        // position modulo five, and the result is interned.
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // the length is checked first, so an empty entry stays empty
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        P = decoded;
        TAG = ExperimentManager.class.getSimpleName();
    }

    /**
     * Wires the collaborators, creates the Sdk, applies the initial custom and user attributes and
     * restores the forced ids; it then runs the first foreground flush at once, unless delta
     * enrollment can resume from a persisted record.
     */
    public ExperimentManager(MetaMetaDataManager metaDataManager, EventUploader eventQueue, ResultsTracker sessionTracker, AttributeMap metadataStore, Sampler featureFlags,
            AttributeRegistry deviceInfo, VariantStore variantStore,
            Apptimize.OnExperimentRunListener experimentRunListener,
            Apptimize.OnTestRunListener testRunListener, Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners, List<Apptimize.MetadataStateChangedListener> metadataListeners,
            AttributeStore dataStore, String apiKey, String appKey, String userId,
            Map<String, Object> customAttributes, Map<String, Object> userAttributes,
            DatabaseManager experimentStateCache, DatabaseManager eventCache, EventSink eventSink,
            ResultsPoster lifecycle, Context context, ClientConfig configProvider, Tracker experimentConfig,
            boolean shouldRefresh, boolean reportToTrackers, boolean forceSync, boolean deltaEnrollment) {
        boolean stopEarly = Event.flag;
        // The dispatcher also supplies the start and last-received times that persistTimes stores.
        this.taskFactory = configProvider.getDispatcher();
        this.metaDataManager = metaDataManager;
        this.eventUploader = eventQueue;
        this.resultsTracker = sessionTracker;
        this.attributeMap = metadataStore;
        this.sampler = featureFlags;
        this.attributeRegistry = deviceInfo;
        this.variantStore = variantStore;
        this.dataStore = dataStore;
        this.appKey = appKey;
        this.customerUserId = userId;
        this.resultsPoster = lifecycle;
        this.context = context;
        this.clientConfig = configProvider;

        this.experimentRunListener.set(experimentRunListener);
        this.testRunListener.set(testRunListener);
        this.enrollmentChangedListener.set(enrollmentListener);
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        if (metadataListeners != null) {
            this.metadataListeners.addAll(metadataListeners);
        }

        this.shouldRefresh = shouldRefresh;

        this.tracker = experimentConfig;

        this.reportToTrackers = reportToTrackers;

        this.forceSync = forceSync;

        // Metadata refresh requests from submitMetadataRefresh run on this background submitter.
        this.taskSubmitter = new TaskSubmitter(Scheduling.BACKGROUND);
        this.analyticsTrackers = new AnalyticsTrackers(this);
        this.variantMarkers = new VariantMarkers(this);
        this.variantMarkers.reset();

        // A failed method lookup is logged and not rethrown, so construction goes on without a
        // bridge.
        try {
            this.bridge = new BridgeBuilder(this).register(P[61], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(configProvider.getScheduler());
        } catch (NoSuchMethodException ex) {
            ApptimizeLogger.errorForced(ExperimentManager.TAG, P[63], ex);
        }

        deviceInfo.setListener(new RegistryListener(this));

        // Handed to the Sdk in this order: tracker preprocessor, device preprocessor, then the
        // event sink.
        List components = new ArrayList<>();
        components.add(new TrackerPreprocessor(experimentConfig));
        components.add(deviceInfo.getPreprocessor());
        components.add(eventSink);

        this.sdk = new Sdk(metaDataManager, experimentStateCache, eventCache, components, this, experimentConfig, featureFlags, appKey, userId, apiKey, configProvider, deviceInfo.getView());

        lifecycle.register(this);

        sdk.addListener(new ManagerSdkListener(this));

        // The non-short-circuit | makes sure both scopes are written even when the custom write
        // already reports a change; if either write changed something, a deletion is queued for
        // every enrolled key, with one message per key built by messageFor.
        if (metadataStore.putAll(KeyScope.CUSTOM, customAttributes) | metadataStore.putAll(KeyScope.USER, userAttributes)) {
            List enrolledSnapshots = new LinkedList<>();
            for (Long id : this.getKeys()) {
                enrolledSnapshots.add(this.messageFor(id.longValue()));
                if (stopEarly) {
                    Counter.count++;
                    break;
                }
            }
            eventQueue.queueDeletion(this.getKeys(), enrolledSnapshots);
        }

        // With a persisted record its forced ids are restored, otherwise the set starts empty;
        // either way the ids are copied into a concurrent set.
        MetaMetaDataVersion latentState = metaDataManager.getRecord();
        Set<Long> enrolledIds;
        if (latentState != null) {
            // restore the enrolled ids from the persisted state
            enrolledIds = latentState.getForcedIds();
            ApptimizeLogger.info(ExperimentManager.TAG, P[62] + enrolledIds.toString());
            if (stopEarly) {
                enrolledIds = new HashSet<>();
            }
        } else {
            enrolledIds = new HashSet<>();
        }
        this.forcedIds = new CopyOnWriteArraySet<Long>(enrolledIds);

        // Example: with deltaEnrollment false, or with no persisted record, the flush runs now and
        // firstStartPending is cleared; with deltaEnrollment true and a record, the flag stays set
        // and onStart performs the flush.
        if (!(deltaEnrollment && latentState != null)) {
            this.firstStartPending.set(false);
            this.flushAndNotifyForeground(false);
        }
    }

    /**
     * fromBackgroundThread is false when called from the constructor and true when called from
     * onStart; it is passed on to the ForegroundNoticeCallback.
     */
    private synchronized void flushAndNotifyForeground(boolean fromBackgroundThread) {
        this.flushEvents(new ForegroundNoticeCallback(this, fromBackgroundThread));
    }

    /**
     * When a snapshot already exists, only the processed notice is due, and only the first time.
     * Without a snapshot, the first caller to win the compareAndSet runs the deferred foreground
     * flush and returns; any later call without a snapshot marks experiments processed directly.
     */
    public synchronized void onStart() {
        if (this.getState() != null) {
            this.firstStartPending.set(false);
            if (this.experimentsProcessed) {
                return;
            }

            this.markExperimentsProcessed();
            return;
        }

        if (this.firstStartPending.compareAndSet(true, false)) {
            this.flushAndNotifyForeground(true);
            if (!Event.flag) {
                return;
            }
        }

        this.markExperimentsProcessed();
    }

    /**
     * Posts an unenrollment notice with reason CUSTOMER_USER_ID_CHANGED for each test in the given
     * state; a null state posts nothing.
     */
    private void unenrollAll(CachedState state) {
        boolean stopEarly = Event.flag;
        if (state == null) {
            return;
        }

        for (ActionItem test : state.getItems(state.getTestIds())) {
            this.postUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (stopEarly) {
                break;
            }
        }
    }

    /**
     * Differences are reported through EnrollmentDiffCallback; setCustomerUserId passes null as
     * the old state.
     */
    private void compareEnrollments(CachedState oldState, CachedState newState) {
        // Compare the tests in both enrollment states
        CachedState.diff(oldState, newState, new EnrollmentDiffCallback(this));
    }

    final synchronized void flushEvents() {
        this.flushEvents(new EmptyBlockCallback(this));
    }

    /**
     * The results captured here are the same instance handed to both the Sdk and the callback, so
     * the callback works on exactly the results this flush used.
     */
    private synchronized void flushEvents(CompletionCallback callback) {
        PreviousResults previousResults = this.resultsTracker.getResults();

        this.sdk.flushEvents(previousResults, forcedIds, forceSync, this.buildContext(), new ResultsFlushCallback(this, previousResults, callback));
    }

    /**
     * Example: a results time of 120 against an uploaded version of 100 triggers uploadSoon; equal
     * values still trigger it when the uploader holds pending events.
     */
    private synchronized void onResultsFlushed(PreviousResults previousResults) {
        ApptimizeLogger.verbose(ExperimentManager.TAG, P[16]);

        CachedState state = this.getState();

        if (state != null) {
            variantStore.update(state);
        }

        if (previousResults.getTime() > this.resultsTracker.getUploadedVersion() || eventUploader.hasPending()) {
            this.resultsPoster.uploadSoon();
        }
    }

    /**
     * Ignored after shutdown; otherwise hands the request to the Sdk with the current results, the
     * forced ids and a freshly built context.
     */
    synchronized void submitRequest(ExperimentConfig config, String sessionId, String resourceUri, boolean isSnapshot, CompletionCallback callback) {
        if (shutDown.get()) {
            return;
        }

        this.sdk.recordOrDefer(config, sessionId, resourceUri, isSnapshot, this.resultsTracker.getResults(), forcedIds, forceSync, this.buildContext(), callback);
    }

    /**
     * Does not call submitRequest directly: the work is queued as a MetadataRefreshTask on the
     * background submitter, with an EmptyBlockCallback.
     */
    void submitRequestNoCallback(ExperimentConfig config, String sessionId, String resourceUri, boolean isSnapshot) {
        submitMetadataRefresh(config, sessionId, resourceUri, isSnapshot, new EmptyBlockCallback(this));
    }

    /**
     * Not synchronized, so callers can queue the task without waiting on the manager lock.
     */
    void submitMetadataRefresh(ExperimentConfig config, String sessionId, String resourceUri, boolean isSnapshot, CompletionCallback callback) {
        this.taskSubmitter.submit(new MetadataRefreshTask(this, config, sessionId, resourceUri, isSnapshot, callback));
    }

    public synchronized void requestMetadata(ExperimentConfig config, String sessionId, String resourceUri, CompletionCallback callback) {
        if (shutDown.get()) {
            return;
        }

        this.sdk.recordEvent(config, sessionId, resourceUri, this.resultsTracker.getResults(), forcedIds, forceSync, this.buildContext(), callback);
    }

    public synchronized void sendUpdate(ExperimentConfig config) {
        if (shutDown.get()) {
            return;
        }
        this.sdk.sendEvent(config);
    }

    public synchronized void flush() {
        if (shutDown.get()) {
            return;
        }
        this.sdk.flushPending();
    }

    /**
     * Runs for each new result set in a fixed order: the event filters are refreshed first so the
     * uploader applies the new allowed types, participation is cleared, a batch of enrolled-key
     * messages is queued, the variant store and the results tracker are updated, data-store
     * attributes are pulled in, an upload is scheduled, and finally the start task and the
     * processed notice are posted.
     */
    private synchronized void onResults(boolean resetTrackBucket, PreviousResults previousResults) {
        boolean stopEarly = Event.flag;
        this.allowedEventTypes = this.tracker.getDefaults().getAllowedEventTypes();

        this.eventUploader.setFilters(this.allowedEventTypes);

        this.participatedTestIds.clear();

        List enrolledSnapshots = new LinkedList<>();
        for (Long id : this.getKeys()) {
            enrolledSnapshots.add(this.messageFor(id.longValue()));
            if (stopEarly) {
                break;
            }
        }

        // A reset queues the batch under -1; otherwise the batch goes under the current record's
        // metadata version.
        if (resetTrackBucket) {
            eventUploader.queueBatch(-1, this.getKeys(), enrolledSnapshots);
        }
        if (!resetTrackBucket || stopEarly) {
            int trackBucket = this.getCurrentRecord().getMetaData().getVersion();
            eventUploader.queueBatch(trackBucket, this.getKeys(), enrolledSnapshots);
        }

        this.variantStore.update(this.getState());

        this.resultsTracker.merge(previousResults.getResultMap(), previousResults.getItems());

        Map customAttributes;
        // A RuntimeException from the data store is logged and replaced by an empty map, so
        // processing continues.
        try {
            customAttributes = this.dataStore.getAttributes();
        } catch (RuntimeException ex) {
            ApptimizeLogger.warning(ExperimentManager.TAG, P[34], ex);
            customAttributes = new HashMap<>();
        }

        // A change in the data-store attributes queues a deletion for the enrolled keys, just as
        // the constructor does for custom and user attributes.
        if (attributeMap.putAll(KeyScope.DATA_STORE, customAttributes)) {
            eventUploader.queueDeletion(this.getKeys(), enrolledSnapshots);
        }

        this.resultsPoster.scheduleUpload();

        this.submitStart();
        this.markExperimentsProcessed();
    }

    /**
     * StartTask goes to the shared Scheduling.executor, not to the background submitter.
     */
    final void submitStart() {
        Scheduling.executor.submit(new StartTask(this));
    }

    /**
     * The caches are cleared before the notice, so test info read after this call is rebuilt; the
     * listener list is copied, so adds or removes after this call do not change this round.
     */
    final void markExperimentsProcessed() {
        this.experimentsProcessed = true;
        ApptimizeLogger.debug(TAG, P[56]);

        this.clearInfoCaches();

        CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> localCopy = new CopyOnWriteArrayList<>(this.processedListeners);
        TaskRunner.post(new ExperimentsProcessedNotifier(this, localCopy));
    }

    /**
     * Posts an ExperimentsProcessedTask, carrying the same copied list, through AppUtils.
     */
    void notifyProcessedListeners(List<Apptimize.OnExperimentsProcessedListener> localCopy) {
        ApptimizeLogger.debug(TAG, P[36]);

        AppUtils.postTask(new ExperimentsProcessedTask(this, localCopy));
    }

    /**
     * Converts the fetch states and reports them only when they differ from the last flags
     * reported.
     */
    public void onFetchStateChanged(EnumSet<FetchState> set) {
        this.setMetadataState(this.toMetadataStateFlags(set));
    }

    public void notifyForegrounded(boolean hasConnectivity) {
        this.postForegroundNotice(hasConnectivity);
    }

    /**
     * Computed from MetadataState.get() on each call, not from the metadataState field.
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataState() {
        return this.toMetadataStateFlags(MetadataState.get().getFlags());
    }

    /**
     * Example: {DOWNLOADING} with a snapshot gives AVAILABLE, REFRESHING and UP_TO_DATE;
     * {OUTDATED} with no snapshot gives an empty set.
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> toMetadataStateFlags(EnumSet<FetchState> set) {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

        if (this.getState() != null) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }

        if (set.contains(FetchState.QUEUED) || set.contains(FetchState.PROCESSING) || set.contains(FetchState.DOWNLOADING)) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }

        if (!set.contains(FetchState.OUTDATED)) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }

        return flags;
    }

    /**
     * getAndSet swaps in the new flags and returns the old ones in one step; an equal set posts
     * nothing.
     */
    private void setMetadataState(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> old = this.metadataState.getAndSet(flags);
        if (old.equals(flags)) {
            return;
        }

        // Notify the developer that the metadata state has changed
        AppUtils.postTask(new MetadataStateNotifier(this, flags));
    }

    private void postForegroundNotice(boolean hasConnectivity) {
        AppUtils.postTask(new MetadataForegroundNotifier(this, hasConnectivity));
    }

    /**
     * The caches are cleared before posting so the listener's test info is rebuilt; the listener
     * is read now, so a setter called later does not redirect this notice.
     */
    private void postUnenrolled(ActionItem test, Apptimize.UnenrollmentReason reason) {
        this.clearInfoCaches();

        Apptimize.OnTestEnrollmentChangedListener listener = enrollmentChangedListener.get();
        TaskRunner.post(new TestUnenrolledNotifier(this, listener, test, reason));
    }

    /**
     * Builds the test info on the thread that runs this notifier, then posts the callback through
     * AppUtils; a null listener skips both steps.
     */
    void notifyUnenrolledListener(Apptimize.OnTestEnrollmentChangedListener listener, ActionItem test,
            Apptimize.UnenrollmentReason reason) {
        if (listener != null) {
            ApptimizeTestInfo testInfo = this.testInfoFor(test);

            AppUtils.postTask(new UnenrolledNotifier(this, listener, testInfo, reason));
        }
    }

    /**
     * Follows the same pattern as postUnenrolled, for an enrollment.
     */
    private void postEnrolled(ActionItem test) {
        this.clearInfoCaches();

        Apptimize.OnTestEnrollmentChangedListener listener = enrollmentChangedListener.get();
        TaskRunner.post(new EnrollmentNotifier(this, listener, test));
    }

    void notifyEnrolledListener(Apptimize.OnTestEnrollmentChangedListener listener, ActionItem test) {
        if (listener != null) {
            ApptimizeTestInfo testInfo = this.testInfoFor(test);

            AppUtils.postTask(new EnrolledNotifier(this, listener, testInfo));
        }
    }

    /**
     * The ttl is the current record's metadata version, or 0 when there is no record; example:
     * version 7 gives a context with ttl 7.
     */
    final synchronized ExperimentContext buildContext() {
        int currentTrackBucket = 0;
        if (this.getCurrentRecord() != null) {
            currentTrackBucket = this.getCurrentRecord().getMetaData().getVersion();
        }

        return new ExperimentContext(this.dataStore, this.getMetadata(), this.getSystemMetadata(), this.getFeatureFlags(), this.getDeviceInfo(), this.tracker.getDefaults(), currentTrackBucket);
    }

    /**
     * Each change to the forced ids is followed by a flush that carries the new set, then by
     * persisting it; adding an id that is already present still flushes.
     */
    public void forceVariant(Long testId) {
        if (shutDown.get()) {
            return;
        }

        forcedIds.add(testId);
        this.flushEvents();
        this.persistForcedIds();
    }

    public void removeForcedVariant(Long testId) {
        if (shutDown.get()) {
            return;
        }

        forcedIds.remove(testId);
        this.flushEvents();
        this.persistForcedIds();
    }

    public void clearForcedVariants() {
        if (shutDown.get()) {
            return;
        }

        forcedIds.clear();
        this.flushEvents();
        this.persistForcedIds();
    }

    public void addEnrollmentListener(EnrollmentListener listener) {
        this.enrollmentListeners.add(listener);
    }

    public void addListener(EventListener listener) {
        this.eventListeners.add(listener);
    }

    /**
     * Without a current record the ids are not persisted and only a warning is logged; they still
     * stay in forcedIds for this instance.
     */
    public void persistForcedIds() {
        if (shutDown.get()) {
            return;
        }

        MetaMetaDataVersion current = metaDataManager.getRecord();
        if (current == null) {
            ApptimizeLogger.warning(ExperimentManager.TAG, P[15]);
            return;
        }
        MetaMetaDataVersion updated = current.withForcedIds(forcedIds);
        metaDataManager.update(updated);
    }

    /**
     * Stores the dispatcher's start and last-received times in the current record, or only logs a
     * warning when there is no record.
     */
    public void persistTimes() {
        if (shutDown.get()) {
            return;
        }

        MetaMetaDataVersion current = metaDataManager.getRecord();
        if (current == null) {
            ApptimizeLogger.warning(ExperimentManager.TAG, P[35]);
            return;
        }
        MetaMetaDataVersion updated = current.withTimes(taskFactory.getStartTime(), taskFactory.getLastReceived());
        metaDataManager.update(updated);
    }

    /**
     * Null when no record has been stored yet.
     */
    public Long getRecordTime() {
        MetaMetaDataVersion current = metaDataManager.getRecord();

        return current != null ? Long.valueOf(current.getNow()) : null;
    }

    /**
     * When the scheduler is disabled, the delta is recorded through the bridge and not counted.
     * Otherwise it is added to pendingRefreshCount, and sdk.handleRefresh runs under the lock once
     * the sum is zero. Example: deltas +2, -1, -1 trigger the refresh on the third call, while a
     * first delta of -1 leaves the sum at -1 and triggers nothing.
     */
    private void a(Integer delta) {
        ApptimizeLogger.warning(ExperimentManager.TAG, P[59] + delta);

        if (!this.clientConfig.getScheduler().isEnabled()) {
            this.bridge.record(P[60], sdk.getTimestamp(), delta);
            if (!Event.flag) {
                return;
            }
        }

        this.pendingRefreshCount += delta.intValue();
        ApptimizeLogger.warning(ExperimentManager.TAG, P[58] + this.pendingRefreshCount);

        if (pendingRefreshCount != 0) {
            return;
        }

        synchronized (this) {
            sdk.handleRefresh();
        }
    }

    /**
     * DeltaListener wraps this manager; applyRefreshDelta at the end is the static route into a().
     */
    public void listenForRefreshDeltas(DeltaSource callback) {
        callback.setListener(new DeltaListener(this));
    }

    public void queueComponents(List<Component> events) {
        if (shutDown.get()) {
            return;
        }

        eventUploader.queueComponents(events);
    }

    public void handleComponents(List<Component> events) {
        if (shutDown.get()) {
            return;
        }

        eventUploader.handleComponents(events);
    }

    /**
     * Looks in the snapshot's values first, then in its variables. The test id mapped to the key
     * is reported through notifyTimestamp in the finally block, after the lock is released,
     * whatever is returned; a key with no test id reports nothing.
     */
    public Bucket getVariable(String key) {
        if (shutDown.get()) {
            return null;
        }

        Long testId = null;
        try {
            synchronized (this) {
                CachedState state = this.getState();

                if (state != null) {
                    testId = state.getTestKeys().get(key);

                    Bucket value = state.getValues().get(key);
                    if (value != null) {
                        return value;
                    }

                    Bucket variable = state.getVariables().get(key);
                    if (variable != null) {
                        // The two debug messages differ only by whether the variable is a
                        // CodeBlockBucket.
                        if (variable instanceof CodeBlockBucket) {
                            ApptimizeLogger.debug(ExperimentManager.TAG, P[70] + BaseBucket.describe(key) + P[72]);
                        }
                        if (!(variable instanceof CodeBlockBucket) || Event.flag) {
                            ApptimizeLogger.debug(ExperimentManager.TAG, P[73] + BaseBucket.describe(key) + P[71]);
                        }
                    }
                    return variable;
                }
                return null;
            }
        } finally {
            if (testId != null) {
                notifyTimestamp(testId.longValue());
            }
        }
    }

    /**
     * Runs on the caller's thread without the lock; a listener that throws stops the listeners
     * after it.
     */
    private void notifyTimestamp(long testId) {
        boolean stopEarly = Event.flag;
        for (EventListener listener : this.eventListeners) {
            listener.onTimestamp(testId);
            if (stopEarly) {
                break;
            }
        }
    }

    private void notifyEvent(String eventName, EventData type, Map<String, Object> parameters) {
        boolean stopEarly = Event.flag;
        for (EventListener listener : this.eventListeners) {
            listener.onEvent(eventName, type, parameters);
            if (stopEarly) {
                break;
            }
        }
    }

    private void postRunListeners(Long testId, boolean firstEnrollment) {
        // local copies, in case one of the callbacks sets the listener to null
        Apptimize.OnExperimentRunListener experimentListener = experimentRunListener.get();
        Apptimize.OnTestRunListener testListener = testRunListener.get();

        TaskRunner.post(new ExperimentAndTestRunNotifier(this, experimentListener, testListener, testId, firstEnrollment));
    }

    /**
     * Resolves the test and its info under the lock from the snapshot's record, then posts the
     * listener tasks outside the lock. On a first enrollment it reports participation to the
     * trackers when reportToTrackers is set, and adds both variant markers for the test, built
     * with false and with true. A missing snapshot, or metadata that is not an ExperimentConfig,
     * notifies nobody.
     */
    void dispatchRunListeners(Apptimize.OnExperimentRunListener listener, Apptimize.OnTestRunListener testListener, Long testId, boolean firstEnrollment) {
        ActionItem test;
        ApptimizeTestInfo testInfo;

        synchronized (this) {
            CachedState state = this.getState();
            if (state == null) {
                return;
            }

            MetaData metaData = state.getRecord().getMetaData();
            if (metaData instanceof ExperimentConfig) {
                test = ((ExperimentConfig) metaData).findVariantForTime(testId.longValue());

                testInfo = this.testInfoFor(test);

                if (firstEnrollment) {
                    if (this.reportToTrackers) {
                        this.reportParticipation(test);
                    }
                    Set variants = new HashSet<>();
                    variants.add(VariantMarkers.markerFor(testInfo, false));
                    variants.add(VariantMarkers.markerFor(testInfo, true));
                    this.variantMarkers.addAll(variants);
                }
                if (Event.flag) {
                    test = null;
                    testInfo = null;
                }
            } else {
                test = null;
                testInfo = null;
            }
        }

        if (test != null) {
            // Logged whenever a test was resolved, whether or not an experiment listener is set.
            ReflectionLogger.log(P[8] + firstEnrollment + P[9] + (listener != null ? P[7] : P[6]) + " " + test.getTestId() + "" + test.getExperimentName() + "" + test.getVariantName());
            if (listener != null) {
                AppUtils.postTask(new ExperimentRunNotifier(this, listener, test, firstEnrollment));
            }
        }

        if (testInfo != null && testListener != null) {
            AppUtils.postTask(new TestRunNotifier(this, testListener, testInfo, firstEnrollment));
        }
    }

    /**
     * Counts only keys present in the snapshot's values. markParticipated runs before the
     * duplicate check, so the variant store is updated even on a repeat, but the queued message,
     * run listeners, phase recording and upload happen once per test per onResults round. The
     * return value of markParticipated becomes the firstEnrollment flag for the run listeners.
     */
    public synchronized void participate(String key) {
        if (shutDown.get()) {
            return;
        }

        // Clear the caches so the enrolled variant data is updated
        this.clearInfoCaches();

        CachedState state = this.getState();
        if (state == null) {
            return;
        }

        Long testId = state.getTestKeys().get(key);
        if (testId == null) {
            return;
        }

        ActionItem test = this.findTest(testId.longValue());
        if (test == null) {
            return;
        }

        if (state.getValues().containsKey(key)) {
            boolean experimentChanged = this.variantStore.markParticipated(testId.longValue(), test.getPhase());

            if (!participatedTestIds.add(testId)) {
                // test already queued
                return;
            }

            if (ReflectionLogger.hook != null) {
                ReflectionLogger.log(P[5] + testId + "" + test.getExperimentName() + "" + test.getVariantName());
            }

            resultsTracker.recordParticipation(testId.longValue());

            eventUploader.queueMessage(this.messageFor(testId.longValue()));

            this.postRunListeners(testId, experimentChanged);
            this.recordParticipationPhase(testId.longValue());
            this.resultsPoster.scheduleUpload();
        }
    }

    /**
     * Prefers the Sdk's current record and falls back to the snapshot's record; returns null when
     * the metadata is not an ExperimentConfig.
     */
    private ActionItem findTest(long testId) {
        MetaMetaDataVersion state = this.sdk.getCurrentRecord();
        if (state == null) {
            state = this.getState().getRecord();
            if (state == null) {
                return null;
            }
        }

        MetaData metaData = state.getMetaData();
        if (!(metaData instanceof ExperimentConfig)) {
            return null;
        }

        return ((ExperimentConfig) metaData).findVariantForTime(testId);
    }

    /**
     * Example: an id with no matching test yields a message with cycle -1 and phase -1.
     */
    private QueuedMessage messageFor(long testId) {
        ActionItem test = this.findTest(testId);
        if (test == null) {
            return new QueuedMessage(testId, -1L, -1L);
        }
        return new QueuedMessage(test.getTestId(), test.getCycle(), test.getPhase());
    }

    /**
     * Writes the test's phase under two PARTICIPATION keys, one built from the test id and cycle
     * and one from the variant id and cycle, when either key is missing; a phase of -1 writes
     * nothing. PARTICIPATION writes never trigger a refresh in setAttributes.
     */
    private void recordParticipationPhase(long testId) {
        ActionItem test = this.findTest(testId);
        if (test == null) {
            return;
        }

        if (test.getPhase() != -1) {
            String updateKey = "" + testId + "" + test.getCycle();
            String compoundKey = "" + test.getVariantId() + "" + test.getCycle();

            if (attributeMap.getValue(KeyScope.PARTICIPATION, updateKey) == null || attributeMap.getValue(KeyScope.PARTICIPATION, compoundKey) == null) {
                ApptimizeLogger.debug(ExperimentManager.TAG, P[11] + updateKey + P[13] + compoundKey + P[10] + String.valueOf(test.getPhase()));

                this.setAttribute(KeyScope.PARTICIPATION, updateKey, Integer.valueOf(test.getPhase()));
                this.setAttribute(KeyScope.PARTICIPATION, compoundKey, Integer.valueOf(test.getPhase()));
                if (!Event.flag) {
                    return;
                }
            }
            ApptimizeLogger.debug(ExperimentManager.TAG, P[12]);
        }
    }

    /**
     * The duplicate check and the recording take the lock separately. A repeat id returns before
     * the try block, so it sends no timestamp. A new id is always recorded in the results tracker
     * and always schedules an upload, but the message, run listeners and phase are produced only
     * when the id is among the enrolled keys. The timestamp is sent in the finally block even if
     * recording throws.
     */
    public void participate(long testId) {
        if (shutDown.get()) {
            ReflectionLogger.log(P[45] + testId);
            return;
        }
        ReflectionLogger.log(P[44] + testId);

        synchronized (this) {
            if (!participatedTestIds.add(testId)) {
                ReflectionLogger.log(P[47], Long.valueOf(testId));
                if (this.getKeys().contains(testId)) {
                    ReflectionLogger.log(P[48], Long.valueOf(testId));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                resultsTracker.recordParticipation(testId);

                if (this.getKeys().contains(testId)) {
                    ReflectionLogger.log(P[46], Long.valueOf(testId));

                    eventUploader.queueMessage(this.messageFor(testId));

                    ActionItem test = this.findTest(testId);
                    boolean experimentChanged = false;
                    if (test != null) {
                        experimentChanged = this.variantStore.markParticipated(testId, test.getPhase());
                    }

                    this.postRunListeners(Long.valueOf(testId), experimentChanged);
                    this.recordParticipationPhase(testId);
                }

                this.resultsPoster.scheduleUpload();
            }
        } finally {
            notifyTimestamp(testId);
        }
    }

    /**
     * Records the value in the results tracker and queues an EXPLICIT event that carries it;
     * listeners are notified under the lock here, unlike in trackEvent.
     */
    public void track(String event, double value) {
        if (shutDown.get()) {
            return;
        }

        synchronized (this) {
            resultsTracker.addEvent(event, value);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(P[14], value);
            eventUploader.queueEvent(event, EventData.EXPLICIT, parameters);
            this.notifyEvent(event, EventData.EXPLICIT, parameters);

            this.resultsPoster.scheduleUpload();
        }
    }

    /**
     * Counts as a value of 1.0, with an empty parameter map.
     */
    public void track(String event) {
        if (shutDown.get()) {
            return;
        }

        synchronized (this) {
            resultsTracker.addEvent(event, 1.0);

            HashMap<String, Object> parameters = new HashMap<>();
            eventUploader.queueEvent(event, EventData.EXPLICIT, parameters);
            this.notifyEvent(event, EventData.EXPLICIT, parameters);

            this.resultsPoster.scheduleUpload();
        }
    }

    /**
     * A null name throws, after the optional log line. While the allowed types are unknown, the
     * uploader is asked to flush and the event goes on; once they are known, a disallowed type is
     * dropped silently. Listeners are notified before the lock is taken, and SESSION and LIFECYCLE
     * events are queued but not counted in the results.
     */
    public void trackEvent(String eventName, EventData type, Map<String, Object> parameters) {
        if (shutDown.get()) {
            return;
        }

        if (ReflectionLogger.hook != null) {
            ReflectionLogger.log(P[68] + type + P[67] + (eventName == null ? P[66] : eventName) + "");
        }

        if (eventName == null) {
            throw new NullPointerException(P[69]);
        }

        // allowed types not known yet: let the queue process the event
        if (allowedEventTypes == null) {
            this.eventUploader.queueFlush();
            if (Event.flag && !allowedEventTypes.contains(type)) {
                return;
            }
        } else if (!allowedEventTypes.contains(type)) {
            return;
        }

        this.notifyEvent(eventName, type, parameters);

        synchronized (this) {
            if (type != EventData.SESSION && type != EventData.LIFECYCLE) {
                // The results key is the type's prefix followed by eventKey's composite key.
                resultsTracker.addEvent(type.getV3Prefix() + eventKey(eventName, type, parameters), 1.0);
            }

            eventUploader.queueEvent(eventName, type, parameters);

            this.resultsPoster.scheduleUpload();
        }
    }

    /**
     * Only SCREEN and INTERACTION events get a composite key, built by appending the parameter
     * values picked by P entries, with a P separator before each part after the first; other types
     * keep the name. The key can come back empty when none of the checked parameters are present.
     */
    private static String eventKey(String eventName, EventData type, Map<String, Object> parameters) {
        boolean stopEarly = Event.flag;
        if (type != EventData.SCREEN && type != EventData.INTERACTION) {
            return eventName;
        }

        String key = "";
        if (parameters.containsKey(P[28])) {
            key = key + parameters.get(P[30]);
        }

        boolean checkSecondKind = true;
        if (P[19].equals(parameters.get(P[25]))) {
            checkSecondKind = false;
            if (parameters.containsKey(P[33])) {
                if (key.length() > 0) {
                    key = key + P[27];
                }
                key = key + parameters.get(P[20]);
                checkSecondKind = stopEarly;
            }
        }
        if (checkSecondKind && P[18].equals(parameters.get(P[26])) && parameters.containsKey(P[22])) {
            if (key.length() > 0) {
                key = key + P[29];
            }
            key = key + parameters.get(P[21]);
        }

        if (!parameters.containsKey(P[31])) {
            return key;
        }
        if (key.length() > 0) {
            key = key + P[23] + parameters.get(P[24]) + "";
            if (!stopEarly) {
                return key;
            }
        }
        key = key + parameters.get(P[32]);
        return key;
    }

    /**
     * Queues the user id and attributes and schedules an upload, without taking the lock.
     */
    public void queueRequest(String userId, Map<String, Object> attributes) {
        if (shutDown.get()) {
            return;
        }

        eventUploader.queueRequest(userId, attributes);
        this.resultsPoster.scheduleUpload();
    }

    /**
     * Unlike track, this notifies listeners before the lock is taken.
     */
    public void trackAfterNotifying(String key) {
        if (shutDown.get()) {
            return;
        }

        HashMap<String, Object> parameters = new HashMap<>();
        this.notifyEvent(key, EventData.EXPLICIT, parameters);

        synchronized (this) {
            resultsTracker.addEvent(key, 1.0);

            eventUploader.queueEvent(key, EventData.EXPLICIT, parameters);
            this.resultsPoster.scheduleUpload();
        }
    }

    /**
     * Same as track(event, value), except that the results tracker receives the amount through
     * addValue.
     */
    public void trackValue(String event, double amount) {
        if (shutDown.get()) {
            return;
        }

        synchronized (this) {
            resultsTracker.addValue(event, amount);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(P[57], amount);
            eventUploader.queueEvent(event, EventData.EXPLICIT, parameters);
            this.notifyEvent(event, EventData.EXPLICIT, parameters);

            this.resultsPoster.scheduleUpload();
        }
    }

    /**
     * Everything the upload needs, including pending events that are already filtered, is captured
     * under the lock, and the network post runs outside it. Only a non-null connection marks those
     * results as uploaded and sends the same cached events; without one nothing is marked. With no
     * record or no endpoints, nothing is posted.
     */
    public void uploadResults() {
        if (this.shutDown.get()) {
            return;
        }

        MetaMetaDataVersion latentState;
        PreviousResults previousResults;
        Map customAttributes;
        Map userAttributes;
        long lastVersion;
        List<JSONObject> cachedEvents;
        List endpoints;
        synchronized (this) {
            latentState = sdk.getCurrentRecord();
            if (latentState == null) {
                ApptimizeLogger.info(ExperimentManager.TAG, P[64]);
                return;
            }

            previousResults = this.resultsTracker.getResults();
            customAttributes = this.attributeMap.getCustomValues();
            userAttributes = this.attributeMap.getUnmodifiableValues();
            lastVersion = this.resultsTracker.getUploadedVersion();
            cachedEvents = this.eventUploader.loadPending();
            this.filterEvents(cachedEvents);

            // The metadata's variant names are used as the upload endpoints.
            endpoints = latentState.getMetaData().getVariantNames();

            if (endpoints == null || endpoints.size() == 0) {
                ApptimizeLogger.info(ExperimentManager.TAG, P[65]);
                return;
            }
        }

        HttpURLConnection connection = this.resultsPoster.post(endpoints, latentState, previousResults,
                customAttributes, userAttributes, lastVersion, cachedEvents, this.getState());

        if (connection != null) {
            this.resultsTracker.markUploaded(previousResults);
            this.eventUploader.upload(cachedEvents, connection);
        }
    }

    /**
     * Changes the events in place: within the nested object of each event, keys whose first
     * character maps to a disallowed type are removed. Keys of unknown type stay, and so do all
     * keys while the allowed types are unknown.
     */
    protected void filterEvents(List<JSONObject> events) {
        boolean stopEarly = Event.flag;
        for (JSONObject event : events) {
            JSONObject data = event.optJSONObject(P[43]);
            if (data != null) {
                Iterator iterator = data.keys();
                // drop entries whose event type is not allowed
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    String typePrefix = ((String) iterator.next()).substring(0, 1);
                    EventData type = EventData.byPrefix(typePrefix);
                    if (type == null || allowedEventTypes == null || allowedEventTypes.contains(type)) {
                        continue;
                    }
                    iterator.remove();
                } while (!stopEarly);
            }
            if (stopEarly) {
                break;
            }
        }
    }

    /**
     * compareAndSet makes the three stop calls run on the first call only; later calls do nothing.
     */
    public synchronized void shutdown() {
        if (this.shutDown.compareAndSet(false, true)) {
            this.eventUploader.stop();
            this.resultsTracker.shutdown();
            this.resultsPoster.shutdown();
        }
    }

    /**
     * Returns a new empty list after shutdown or when there is no snapshot.
     */
    public List<Flags> getFlags() {
        if (shutDown.get()) {
            return new ArrayList<>();
        }

        CachedState state = this.sdk.getSnapshot();
        if (state == null) {
            return new ArrayList<>();
        }

        return state.getFlags();
    }

    public MetaMetaDataVersion getCurrentRecord() {
        return this.sdk.getCurrentRecord();
    }

    public synchronized void setCustomAttributes(Map<String, Object> attributes) {
        this.setAttributes(KeyScope.CUSTOM, attributes);
    }

    public synchronized Object getAttribute(KeyScope scope, String key) {
        return this.attributeMap.getValue(scope, key);
    }

    /**
     * Wraps the pair in a SingleEntryMap so it takes the same change-detection path as
     * setAttributes.
     */
    public synchronized void setAttribute(KeyScope scope, String key, Object value) {
        this.setAttributes(scope, new SingleEntryMap(this, key, value));
    }

    /**
     * A refresh runs only when putAll reports a change and the scope is not PARTICIPATION;
     * example: the writes from recordParticipationPhase never trigger a refresh.
     */
    public synchronized void setAttributes(KeyScope scope, Map<String, Object> metadata) {
        if (shutDown.get()) {
            return;
        }

        boolean changed = this.attributeMap.putAll(scope, metadata);

        if (!changed || scope == KeyScope.PARTICIPATION) {
            return;
        }
        this.refreshForAttributes(P[0]);
    }

    /**
     * Goes through clearScopes, so clearing a single scope also always asks for a refresh.
     */
    public synchronized void clearScope(KeyScope scope) {
        this.clearScopes(Arrays.asList(new KeyScope[]{scope}));
    }

    // The entry points of EventDispatcher's handlers: an event or attribute call made into an analytics library
    void handle(String eventName, EventData type, Map<String, Object> parameters) {
        this.trackEvent(eventName, type, parameters);
    }

    void handle(KeyScope scope, Map<String, Object> attributes) {
        this.setAttributes(scope, attributes);
    }

    void handle(KeyScope scope) {
        this.clearScope(scope);
    }

    /**
     * Unlike setAttributes, this asks for a refresh after removing, even if nothing was removed.
     */
    public synchronized void clearScopes(List<KeyScope> scopes) {
        boolean stopEarly = Event.flag;
        if (shutDown.get()) {
            return;
        }

        for (KeyScope scope : scopes) {
            this.attributeMap.removeByPrefix(scope);
            if (stopEarly) {
                break;
            }
        }

        this.refreshForAttributes(P[55]);
    }

    /**
     * Does nothing when there is no current record or its metadata is not an ExperimentConfig;
     * otherwise flushes with an AttributeRefreshCallback that carries the reason.
     */
    private synchronized void refreshForAttributes(String reason) {
        // Without a latent state there is nothing to refresh
        MetaMetaDataVersion latentState = this.sdk.getCurrentRecord();
        if (latentState == null || !(latentState.getMetaData() instanceof ExperimentConfig)) {
            return;
        }

        this.flushEvents(new AttributeRefreshCallback(this, reason));
    }

    /**
     * Keeps, in analyticsTrackers order, each available tracker whose name matches any entry in
     * names; the inner break adds a tracker only once even if its name is listed twice.
     */
    private List<AnalyticsTracker> availableTrackers(List<String> names) {
        boolean stopEarly = Event.flag;
        List<AnalyticsTracker> trackers = new ArrayList<>();

        for (AnalyticsTracker tracker : this.analyticsTrackers) {
            if (!tracker.isAvailable()) {
                continue;
            }
            for (String name : names) {
                if (name.contentEquals(tracker.getName())) {
                    trackers.add(tracker);
                    if (!stopEarly) {
                        break;
                    }
                }
                if (stopEarly) {
                    break;
                }
            }
            if (stopEarly) {
                return trackers;
            }
        }

        return trackers;
    }

    /**
     * Needs at least one available configured tracker and non-empty experiment and variant names.
     * Each tracker receives one event with this test's names and one array listing the tests the
     * user has participated in, taken from getTestInfo.
     */
    public synchronized void reportParticipation(ActionItem test) {
        boolean stopEarly = Event.flag;
        List<AnalyticsTracker> trackers = this.availableTrackers(this.tracker.getDefaults().getTrackerNames());
        if (trackers.isEmpty()) {
            return;
        }

        String testName = test.getExperimentName();
        String variantName = test.getVariantName();

        if (TextUtils.isEmpty(testName) || TextUtils.isEmpty(variantName)) {
            return;
        }

        Map<String, String> testDict = new HashMap<>();
        testDict.put(P[54], test.getExperimentName());
        testDict.put(P[53], test.getVariantName());
        testDict.put(P[51], testName + "" + variantName);

        Map<String, ApptimizeTestInfo> testInfos = this.getTestInfo();
        ArrayList<String> activeTests = new ArrayList<>();

        for (String testKey : testInfos.keySet()) {
            ApptimizeTestInfo testInfo = testInfos.get(testKey);
            if (testInfo.userHasParticipated()) {
                activeTests.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
            }
            if (stopEarly) {
                break;
            }
        }

        String[] activeTestNames = activeTests.toArray(new String[activeTests.size()]);

        for (AnalyticsTracker tracker : trackers) {
            tracker.trackEvent(P[52], testDict);
            tracker.trackEventArray(P[49], activeTestNames);
            if (stopEarly) {
                break;
            }
        }
    }

    /**
     * The end and enrollment dates are null when absent, and the enrollment time is looked up by
     * variant id. The count is the Integer stored under the variant-and-cycle PARTICIPATION key,
     * which recordParticipationPhase writes, and it defaults to 0.
     */
    private ApptimizeTestInfo testInfoFor(ActionItem test) {
        Long id = test.getVariantId();

        Date end = null;
        if (test.getEndTime() != null) {
            end = AppUtils.toDate(test.getEndTime());
        }

        Map enrollmentTimes = this.variantStore.getEnrollmentTimes();
        Date enrollment = null;
        if (enrollmentTimes.containsKey(id)) {
            enrollment = AppUtils.toDate((Long) enrollmentTimes.get(id));
        }

        String enrollmentKey = "" + id + "" + test.getCycle();

        Integer count = (Integer) this.attributeMap.getValue(KeyScope.PARTICIPATION, enrollmentKey);
        if (count == null) {
            count = 0;
        }

        return new ApptimizeTestInfo(test.getExperimentName(), test.getVariantId(), test.getVariantCode(), test.getVariantName(), id, end, enrollment, this.variantStore.getParticipationPhase(id.longValue()), test.getCycle(), test.getPhase(),
                count, this.getCustomerUserId(), this.getAppKey());
    }

    /**
     * Returns the cached map while one is stored. Otherwise it builds a map keyed by experiment
     * name from the enrolled keys, logging and skipping ids with no test, and caches it; when two
     * ids share an experiment name, the one iterated later wins. The empty maps returned when
     * there is no record are not cached.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        boolean stopEarly = Event.flag;
        Map<String, ApptimizeTestInfo> cachedInfos = this.cachedTestInfo.get();
        if (cachedInfos != null) {
            ApptimizeLogger.verbose(ExperimentManager.TAG, P[1]);
            return cachedInfos;
        }

        Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();

        MetaMetaDataVersion latentState = this.sdk.getCurrentRecord();
        if (latentState == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        MetaData metaData = latentState.getMetaData();
        if (!(metaData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(testInfos);
        }

        ExperimentConfig config = (ExperimentConfig) metaData;
        for (Long id : this.getKeys()) {
            ActionItem test = config.findVariantForTime(id.longValue());
            if (test == null) {
                ApptimizeLogger.error(ExperimentManager.TAG, P[4] + id + P[3]);
                if (!stopEarly) {
                    continue;
                }
            }

            ApptimizeTestInfo testInfo = this.testInfoFor(test);

            testInfos.put(test.getExperimentName(), testInfo);
            if (stopEarly) {
                break;
            }
        }

        ApptimizeLogger.verbose(ExperimentManager.TAG, P[2]);
        return CommonUtils.setAndReturn(this.cachedTestInfo, Collections.unmodifiableMap(testInfos));
    }

    /**
     * For each record, the first action that is an enrolled variable, or a flag bucket whose flags
     * are enrolled, adds one entry keyed by the record's label. The entry is INSTANT_UPDATE for a
     * special record and WINNER otherwise; priority and label are filled only for special records,
     * and type and label only for default ones. The result is cached like getTestInfo.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        boolean stopEarly = Event.flag;
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> cachedInfos = cachedWinnerInfo.get();
        if (cachedInfos != null) {
            ApptimizeLogger.verbose(ExperimentManager.TAG, P[37]);
            return cachedInfos;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> infos = new HashMap<>();
        MetaMetaDataVersion latentState = this.sdk.getCurrentRecord();
        if (latentState == null) {
            return Collections.unmodifiableMap(infos);
        }

        CachedState enrolledState = this.sdk.getSnapshot();
        if (enrolledState == null) {
            return Collections.unmodifiableMap(infos);
        }

        MetaData metaData = latentState.getMetaData();
        if (!(metaData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(infos);
        }

        ExperimentConfig config = (ExperimentConfig) metaData;

        Collection featureFlags = enrolledState.getVariables().values();
        List<Flags> enrolledTests = enrolledState.getFlags();

        for (ExperimentRecord experiment : config.collectRecords()) {
            List filters = experiment.getActions();
            if (filters == null && !stopEarly) {
                continue;
            }

            Iterator iterator = filters.iterator();
            while (iterator.hasNext()) {
                BuildFlags filter = (BuildFlags) iterator.next();
                boolean matches = (filter instanceof Bucket && featureFlags.contains(filter))
                        || (filter instanceof FlagBucket && enrolledTests.contains(((FlagBucket) filter).getFlags()));
                if (matches) {
                    String identifier = experiment.getLabel();
                    WinnerKind kind = experiment.isSpecial() ? WinnerKind.INSTANT_UPDATE : WinnerKind.WINNER;
                    infos.put(identifier, new ApptimizeInstantUpdateOrWinnerInfo(kind, experiment.isSpecial() ? experiment.getPriority() : null,
                            experiment.isSpecial() ? experiment.getLabel() : null, experiment.isDefault() ? experiment.getType() : null,
                            experiment.isDefault() ? experiment.getLabel() : null, experiment.getStartTime(), experiment.getEndTime(), this.getCustomerUserId(), this.getAppKey()));
                    break;
                }
                if (stopEarly) {
                    break;
                }
            }
            if (stopEarly) {
                break;
            }
        }

        ApptimizeLogger.verbose(ExperimentManager.TAG, P[38]);
        return CommonUtils.setAndReturn(cachedWinnerInfo, Collections.unmodifiableMap(infos));
    }

    /**
     * Built fresh on every call and never cached; a later variant with the same test id replaces
     * the earlier entry.
     */
    public synchronized Map<Long, Map<String, Object>> getTestMap() {
        boolean stopEarly = Event.flag;
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        MetaMetaDataVersion latentState = this.sdk.getCurrentRecord();
        if (latentState == null) {
            return Collections.unmodifiableMap(infos);
        }

        MetaData metaData = latentState.getMetaData();
        if (!(metaData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(infos);
        }

        for (ActionItem test : ((ExperimentConfig) metaData).collectVariants()) {
            Map<String, Object> testDict = new HashMap<>();
            testDict.put(P[42], test.getTestId());
            testDict.put(P[39], test.getVariantName());
            testDict.put(P[40], test.getVariantId());
            testDict.put(P[41], test.getExperimentName());

            infos.put(test.getTestId(), Collections.unmodifiableMap(testDict));
            if (stopEarly) {
                break;
            }
        }

        return Collections.unmodifiableMap(infos);
    }

    /**
     * Runs only when the id changes, comparing null safely. The old enrollments are reported as
     * unenrolled first, and the new id is then pushed to the uploader and the Sdk. Next the five
     * attribute scopes are cleared, which asks for an attribute refresh. Finally every test in the
     * resulting snapshot is reported through a diff against a null old state.
     */
    public synchronized void setCustomerUserId(String userId) {
        if (!CommonUtils.equalsNullSafe(this.customerUserId, userId)) {
            this.unenrollAll(this.sdk.getSnapshot());
            this.clearInfoCaches();

            this.customerUserId = userId;

            eventUploader.setUserId(userId);
            sdk.setUserId(userId);

            this.clearScopes(Arrays.asList(new KeyScope[]{KeyScope.CUSTOM, KeyScope.DEFAULT, KeyScope.INTEGRATION, KeyScope.IMPORTED, KeyScope.EXTERNAL}));

            this.compareEnrollments(null, this.sdk.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return this.customerUserId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    /**
     * A new listener applies to notices posted afterwards; notices already posted keep the
     * listener read when they were posted.
     */
    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentRunListener.set(listener);
    }

    public void setOnTestRunListener(Apptimize.OnTestRunListener listener) {
        this.testRunListener.set(listener);
    }

    public void setOnTestEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.enrollmentChangedListener.set(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    public void addMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        this.metadataListeners.add(listener);
    }

    public void removeMetadataStateChangedListener(Apptimize.MetadataStateChangedListener listener) {
        this.metadataListeners.remove(listener);
    }

    final synchronized Set<Long> getKeys() {
        return sdk.getKeys();
    }

    public synchronized AttributeStore getDataStore() {
        return this.dataStore;
    }

    public CachedState getState() {
        return sdk.getSnapshot();
    }

    public synchronized Map<String, Object> getMetadata() {
        return Collections.unmodifiableMap(this.attributeMap.getUnmodifiableValues());
    }

    public synchronized Map<String, Object> getSystemMetadata() {
        return attributeMap.getSystemValues();
    }

    public synchronized Map<String, Object> getMetadataByType(AttributeQuery filter) {
        return attributeMap.filter(filter);
    }

    public synchronized Map<String, Object> getUnqualifiedValues(KeyScope scope) {
        return this.attributeMap.getUnqualifiedValues(scope);
    }

    /**
     * Read-only views; buildContext passes these into each context it builds.
     */
    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.sampler.getFeatureFlags());
    }

    public synchronized Map<String, Set<String>> getDeviceInfo() {
        return Collections.unmodifiableMap(this.attributeRegistry.getAttributeValues());
    }

    public static Map<String, Object> getUnqualifiedValues(AttributeMap store, KeyScope scope) {
        return store.getUnqualifiedValues(scope);
    }

    /**
     * Setting both caches to null makes the next getTestInfo and getInstantUpdateOrWinnerInfo
     * calls rebuild their maps.
     */
    private void clearInfoCaches() {
        ApptimizeLogger.verbose(TAG, P[17]);
        cachedTestInfo.set(null);
        cachedWinnerInfo.set(null);
    }

    /**
     * Package-visible static routes into the private handlers; each passes its arguments on
     * unchanged.
     */
    static void onResults(ExperimentManager manager, boolean resetTrackBucket, PreviousResults previousResults) {
        manager.onResults(resetTrackBucket, previousResults);
    }

    static void compareEnrollments(ExperimentManager manager, CachedState oldState, CachedState newState) {
        manager.compareEnrollments(oldState, newState);
    }

    static void postEnrolled(ExperimentManager manager, ActionItem test) {
        manager.postEnrolled(test);
    }

    static void postUnenrolled(ExperimentManager manager, ActionItem test, Apptimize.UnenrollmentReason reason) {
        manager.postUnenrolled(test, reason);
    }

    static void onResultsFlushed(ExperimentManager manager, PreviousResults previousResults) {
        manager.onResultsFlushed(previousResults);
    }

    static void applyRefreshDelta(ExperimentManager manager, Integer delta) {
        manager.a(delta);
    }
}
