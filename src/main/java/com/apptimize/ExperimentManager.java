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

public class ExperimentManager {
    static final String TAG;
    private final TaskFactory m;
    private final MetaMetaDataManager E;
    final ResultsPoster L;
    final EventUploader f;
    private final ResultsTracker K;
    private final AttributeMap O;
    private final Sampler x;
    private final AttributeRegistry a;
    private final VariantStore d;
    final boolean C;
    private final boolean M;
    private final String A;
    private String N;
    private final AttributeStore q;
    private final Context i;
    private final TaskSubmitter s;
    private final ClientConfig J;
    private Experiment2 I;
    private int t = 0;
    final AtomicBoolean g = new AtomicBoolean(false);
    private final AtomicReference<Apptimize.OnExperimentRunListener> H = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestRunListener> k = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> D = new AtomicReference<>();
    final List<EnrollmentListener> B = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> u = new CopyOnWriteArrayList<>();
    final List<Apptimize.MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> o = new CopyOnWriteArrayList<>();
    private final Set<Long> w;
    private boolean F;
    VariantMarkers v;
    private List<EventTracker2> p;
    private Tracker j;
    private AtomicReference<Map<String, ApptimizeTestInfo>> l = new AtomicReference<>();
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> z = new AtomicReference<>();
    private Set<EventData> r_2 = null;
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> y = new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    private final Sdk G;
    private AtomicBoolean n = new AtomicBoolean(true);
    private Boolean c = false;
    private final Set<Long> h = new HashSet<>();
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
        String[] decoded = new String[74];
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
        this.m = configProvider.getDispatcher();
        this.E = metaDataManager;
        this.f = eventQueue;
        this.K = sessionTracker;
        this.O = metadataStore;
        this.x = featureFlags;
        this.a = deviceInfo;
        this.d = variantStore;
        this.q = dataStore;
        this.A = appKey;
        this.N = userId;
        this.L = lifecycle;
        this.i = context;
        this.J = configProvider;

        this.H.set(experimentRunListener);
        this.k.set(testRunListener);
        this.D.set(enrollmentListener);
        if (processedListeners != null) {
            this.u.addAll(processedListeners);
        }

        if (metadataListeners != null) {
            this.metadataListeners.addAll(metadataListeners);
        }

        this.C = shouldRefresh;

        this.j = experimentConfig;

        this.M = reportToTrackers;

        this.F = forceSync;

        this.s = new TaskSubmitter(Scheduling.BACKGROUND);
        this.p = new AnalyticsTrackers(this);
        this.v = new VariantMarkers(this);
        this.v.reset();

        try {
            this.I = new BridgeBuilder(this).register(P[61], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(configProvider.getScheduler());
        } catch (NoSuchMethodException ex) {
            ApptimizeLogger.errorForced(ExperimentManager.TAG, P[63], ex);
        }

        deviceInfo.setListener(new RegistryListener(this));

        List components = new ArrayList<>();
        components.add(new TrackerPreprocessor(experimentConfig));
        components.add(deviceInfo.getPreprocessor());
        components.add(eventSink);

        this.G = new Sdk(metaDataManager, experimentStateCache, eventCache, components, this, experimentConfig, featureFlags, appKey, userId, apiKey, configProvider, deviceInfo.getView());

        lifecycle.register(this);

        G.addListener(new ManagerSdkListener(this));

        if (metadataStore.putAll(KeyScope.CUSTOM, customAttributes) | metadataStore.putAll(KeyScope.USER, userAttributes)) {
            List enrolledSnapshots = new LinkedList<>();
            for (Long id : this.j()) {
                enrolledSnapshots.add(this.d(id.longValue()));
                if (stopEarly) {
                    Counter.count++;
                    break;
                }
            }
            eventQueue.queueDeletion(this.j(), enrolledSnapshots);
        }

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
        this.w = new CopyOnWriteArraySet<Long>(enrolledIds);

        if (!(deltaEnrollment && latentState != null)) {
            this.n.set(false);
            this.a(false);
        }
    }

    private synchronized void a(boolean fromBackgroundThread) {
        this.a(new ForegroundNoticeCallback(this, fromBackgroundThread));
    }

    public synchronized void onStart() {
        if (this.getState() != null) {
            this.n.set(false);
            if (this.c) {
                return;
            }

            this.o();
            return;
        }

        if (this.n.compareAndSet(true, false)) {
            this.a(true);
            if (!Event.flag) {
                return;
            }
        }

        this.o();
    }

    private void a(CachedState state) {
        boolean stopEarly = Event.flag;
        if (state == null) {
            return;
        }

        for (ActionItem test : state.getItems(state.getTestIds())) {
            this.a(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (stopEarly) {
                break;
            }
        }
    }

    private void a(CachedState oldState, CachedState newState) {
        // Compare the tests in both enrollment states
        CachedState.diff(oldState, newState, new EnrollmentDiffCallback(this));
    }

    final synchronized void r() {
        this.a(new EmptyBlockCallback(this));
    }

    private synchronized void a(CompletionCallback callback) {
        PreviousResults previousResults = this.K.getResults();

        this.G.flushEvents(previousResults, w, F, this.A(), new ResultsFlushCallback(this, previousResults, callback));
    }

    private synchronized void a(PreviousResults previousResults) {
        ApptimizeLogger.verbose(ExperimentManager.TAG, P[16]);

        CachedState state = this.getState();

        if (state != null) {
            d.update(state);
        }

        if (previousResults.getTime() > this.K.getUploadedVersion() || f.hasPending()) {
            this.L.uploadSoon();
        }
    }

    synchronized void submitRequest(ExperimentConfig config, String sessionId, String resourceUri, boolean isSnapshot, CompletionCallback callback) {
        if (g.get()) {
            return;
        }

        this.G.recordOrDefer(config, sessionId, resourceUri, isSnapshot, this.K.getResults(), w, F, this.A(), callback);
    }

    void submitRequestNoCallback(ExperimentConfig config, String sessionId, String resourceUri, boolean isSnapshot) {
        b(config, sessionId, resourceUri, isSnapshot, new EmptyBlockCallback(this));
    }

    void b(ExperimentConfig config, String sessionId, String resourceUri, boolean isSnapshot, CompletionCallback callback) {
        this.s.submit(new MetadataRefreshTask(this, config, sessionId, resourceUri, isSnapshot, callback));
    }

    public synchronized void a(ExperimentConfig config, String sessionId, String resourceUri, CompletionCallback callback) {
        if (g.get()) {
            return;
        }

        this.G.recordEvent(config, sessionId, resourceUri, this.K.getResults(), w, F, this.A(), callback);
    }

    public synchronized void sendUpdate(ExperimentConfig config) {
        if (g.get()) {
            return;
        }
        this.G.sendEvent(config);
    }

    public synchronized void flush() {
        if (g.get()) {
            return;
        }
        this.G.flushPending();
    }

    private synchronized void a(boolean resetTrackBucket, PreviousResults previousResults) {
        boolean stopEarly = Event.flag;
        this.r_2 = this.j.getDefaults().getAllowedEventTypes();

        this.f.setFilters(this.r_2);

        this.h.clear();

        List enrolledSnapshots = new LinkedList<>();
        for (Long id : this.j()) {
            enrolledSnapshots.add(this.d(id.longValue()));
            if (stopEarly) {
                break;
            }
        }

        if (resetTrackBucket) {
            f.queueBatch(-1, this.j(), enrolledSnapshots);
        }
        if (!resetTrackBucket || stopEarly) {
            int trackBucket = this.l().getMetaData().getVersion();
            f.queueBatch(trackBucket, this.j(), enrolledSnapshots);
        }

        this.d.update(this.getState());

        this.K.merge(previousResults.getResultMap(), previousResults.getItems());

        Map customAttributes;
        try {
            customAttributes = this.q.getAttributes();
        } catch (RuntimeException ex) {
            ApptimizeLogger.warning(ExperimentManager.TAG, P[34], ex);
            customAttributes = new HashMap<>();
        }

        if (O.putAll(KeyScope.DATA_STORE, customAttributes)) {
            f.queueDeletion(this.j(), enrolledSnapshots);
        }

        this.L.scheduleUpload();

        this.c();
        this.o();
    }

    final void c() {
        Scheduling.executor.submit(new StartTask(this));
    }

    final void o() {
        this.c = true;
        ApptimizeLogger.debug(TAG, P[56]);

        this.a();

        CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> localCopy = new CopyOnWriteArrayList<>(this.u);
        TaskRunner.post(new ExperimentsProcessedNotifier(this, localCopy));
    }

    void notifyProcessedListeners(List<Apptimize.OnExperimentsProcessedListener> localCopy) {
        ApptimizeLogger.debug(TAG, P[36]);

        AppUtils.postTask(new ExperimentsProcessedTask(this, localCopy));
    }

    public void onFetchStateChanged(EnumSet<FetchState> set) {
        this.b(this.c(set));
    }

    public void b(boolean hasConnectivity) {
        this.c(hasConnectivity);
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> m() {
        return this.c(MetadataState.get().getFlags());
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> c(EnumSet<FetchState> set) {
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

    private void b(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> old = this.y.getAndSet(flags);
        if (old.equals(flags)) {
            return;
        }

        // Notify the developer that the metadata state has changed
        AppUtils.postTask(new MetadataStateNotifier(this, flags));
    }

    private void c(boolean hasConnectivity) {
        AppUtils.postTask(new MetadataForegroundNotifier(this, hasConnectivity));
    }

    private void a(ActionItem test, Apptimize.UnenrollmentReason reason) {
        this.a();

        Apptimize.OnTestEnrollmentChangedListener listener = D.get();
        TaskRunner.post(new TestUnenrolledNotifier(this, listener, test, reason));
    }

    void notifyUnenrolledListener(Apptimize.OnTestEnrollmentChangedListener listener, ActionItem test,
            Apptimize.UnenrollmentReason reason) {
        if (listener != null) {
            ApptimizeTestInfo testInfo = this.b(test);

            AppUtils.postTask(new UnenrolledNotifier(this, listener, testInfo, reason));
        }
    }

    private void c(ActionItem test) {
        this.a();

        Apptimize.OnTestEnrollmentChangedListener listener = D.get();
        TaskRunner.post(new EnrollmentNotifier(this, listener, test));
    }

    void notifyEnrolledListener(Apptimize.OnTestEnrollmentChangedListener listener, ActionItem test) {
        if (listener != null) {
            ApptimizeTestInfo testInfo = this.b(test);

            AppUtils.postTask(new EnrolledNotifier(this, listener, testInfo));
        }
    }

    final synchronized ExperimentContext A() {
        int currentTrackBucket = 0;
        if (this.l() != null) {
            currentTrackBucket = this.l().getMetaData().getVersion();
        }

        return new ExperimentContext(this.q, this.getMetadata(), this.getSystemMetadata(), this.getFeatureFlags(), this.getDeviceInfo(), this.j.getDefaults(), currentTrackBucket);
    }

    public void forceVariant(Long testId) {
        if (g.get()) {
            return;
        }

        w.add(testId);
        this.r();
        this.q();
    }

    public void removeForcedVariant(Long testId) {
        if (g.get()) {
            return;
        }

        w.remove(testId);
        this.r();
        this.q();
    }

    public void clearForcedVariants() {
        if (g.get()) {
            return;
        }

        w.clear();
        this.r();
        this.q();
    }

    public void a(EnrollmentListener listener) {
        this.B.add(listener);
    }

    public void addListener(EventListener listener) {
        this.o.add(listener);
    }

    public void q() {
        if (g.get()) {
            return;
        }

        MetaMetaDataVersion current = E.getRecord();
        if (current == null) {
            ApptimizeLogger.warning(ExperimentManager.TAG, P[15]);
            return;
        }
        MetaMetaDataVersion updated = current.withForcedIds(w);
        E.update(updated);
    }

    public void h() {
        if (g.get()) {
            return;
        }

        MetaMetaDataVersion current = E.getRecord();
        if (current == null) {
            ApptimizeLogger.warning(ExperimentManager.TAG, P[35]);
            return;
        }
        MetaMetaDataVersion updated = current.withTimes(m.getStartTime(), m.getLastReceived());
        E.update(updated);
    }

    public Long u() {
        MetaMetaDataVersion current = E.getRecord();

        return current != null ? Long.valueOf(current.getNow()) : null;
    }

    private void a(Integer delta) {
        ApptimizeLogger.warning(ExperimentManager.TAG, P[59] + delta);

        if (!this.J.getScheduler().isEnabled()) {
            this.I.record(P[60], G.getTimestamp(), delta);
            if (!Event.flag) {
                return;
            }
        }

        this.t += delta.intValue();
        ApptimizeLogger.warning(ExperimentManager.TAG, P[58] + this.t);

        if (t != 0) {
            return;
        }

        synchronized (this) {
            G.handleRefresh();
        }
    }

    public void a(DeltaSource callback) {
        callback.setListener(new DeltaListener(this));
    }

    public void d(List<Component> events) {
        if (g.get()) {
            return;
        }

        f.queueComponents(events);
    }

    public void c(List<Component> events) {
        if (g.get()) {
            return;
        }

        f.handleComponents(events);
    }

    public Bucket getVariable(String key) {
        if (g.get()) {
            return null;
        }

        Long testId = null;
        try {
            synchronized (this) {
                CachedState state = this.getState();

                if (state != null) {
                    testId = (Long) state.getTestKeys().get(key);

                    Bucket value = (Bucket) state.getValues().get(key);
                    if (value != null) {
                        return value;
                    }

                    Bucket variable = (Bucket) state.getVariables().get(key);
                    if (variable != null) {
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
                b(testId.longValue());
            }
        }
    }

    private void b(long testId) {
        boolean stopEarly = Event.flag;
        for (EventListener listener : this.o) {
            listener.onTimestamp(testId);
            if (stopEarly) {
                break;
            }
        }
    }

    private void a(String eventName, EventData type, Map<String, Object> parameters) {
        boolean stopEarly = Event.flag;
        for (EventListener listener : this.o) {
            listener.onEvent(eventName, type, parameters);
            if (stopEarly) {
                break;
            }
        }
    }

    private void a(Long testId, boolean firstEnrollment) {
        // local copies, in case one of the callbacks sets the listener to null
        Apptimize.OnExperimentRunListener experimentListener = H.get();
        Apptimize.OnTestRunListener testListener = k.get();

        TaskRunner.post(new ExperimentAndTestRunNotifier(this, experimentListener, testListener, testId, firstEnrollment));
    }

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

                testInfo = this.b(test);

                if (firstEnrollment) {
                    if (this.M) {
                        this.a(test);
                    }
                    Set variants = new HashSet<>();
                    variants.add(VariantMarkers.markerFor(testInfo, false));
                    variants.add(VariantMarkers.markerFor(testInfo, true));
                    this.v.addAll(variants);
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
            ReflectionLogger.log(P[8] + firstEnrollment + P[9] + (listener != null ? P[7] : P[6]) + " " + test.getTestId() + "" + test.getExperimentName() + "" + test.getVariantName());
            if (listener != null) {
                AppUtils.postTask(new ExperimentRunNotifier(this, listener, test, firstEnrollment));
            }
        }

        if (testInfo != null && testListener != null) {
            AppUtils.postTask(new TestRunNotifier(this, testListener, testInfo, firstEnrollment));
        }
    }

    public synchronized void participate(String key) {
        if (g.get()) {
            return;
        }

        // Clear the caches so the enrolled variant data is updated
        this.a();

        CachedState state = this.getState();
        if (state == null) {
            return;
        }

        Long testId = (Long) state.getTestKeys().get(key);
        if (testId == null) {
            return;
        }

        ActionItem test = this.c(testId.longValue());
        if (test == null) {
            return;
        }

        if (state.getValues().containsKey(key)) {
            boolean experimentChanged = this.d.markParticipated(testId.longValue(), test.getPhase());

            if (!h.add(testId)) {
                // test already queued
                return;
            }

            if (ReflectionLogger.hook != null) {
                ReflectionLogger.log(P[5] + testId + "" + test.getExperimentName() + "" + test.getVariantName());
            }

            K.recordParticipation(testId.longValue());

            f.queueMessage(this.d(testId.longValue()));

            this.a(testId, experimentChanged);
            this.a(testId.longValue());
            this.L.scheduleUpload();
        }
    }

    private ActionItem c(long testId) {
        MetaMetaDataVersion state = this.G.getCurrentRecord();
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

    private QueuedMessage d(long testId) {
        ActionItem test = this.c(testId);
        if (test == null) {
            return new QueuedMessage(testId, -1L, -1L);
        }
        return new QueuedMessage(test.getTestId(), test.getCycle(), test.getPhase());
    }

    private void a(long testId) {
        ActionItem test = this.c(testId);
        if (test == null) {
            return;
        }

        if (test.getPhase() != -1) {
            String updateKey = "" + testId + "" + test.getCycle();
            String compoundKey = "" + test.getVariantId() + "" + test.getCycle();

            if (O.getValue(KeyScope.PARTICIPATION, updateKey) == null || O.getValue(KeyScope.PARTICIPATION, compoundKey) == null) {
                ApptimizeLogger.debug(ExperimentManager.TAG, P[11] + updateKey + P[13] + compoundKey + P[10] + String.valueOf(test.getPhase()));

                this.a(KeyScope.PARTICIPATION, updateKey, Integer.valueOf(test.getPhase()));
                this.a(KeyScope.PARTICIPATION, compoundKey, Integer.valueOf(test.getPhase()));
                if (!Event.flag) {
                    return;
                }
            }
            ApptimizeLogger.debug(ExperimentManager.TAG, P[12]);
        }
    }

    public void participate(long testId) {
        if (g.get()) {
            ReflectionLogger.log(P[45] + testId);
            return;
        }
        ReflectionLogger.log(P[44] + testId);

        synchronized (this) {
            if (!h.add(testId)) {
                ReflectionLogger.log(P[47], Long.valueOf(testId));
                if (this.j().contains(testId)) {
                    ReflectionLogger.log(P[48], Long.valueOf(testId));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                K.recordParticipation(testId);

                if (this.j().contains(testId)) {
                    ReflectionLogger.log(P[46], Long.valueOf(testId));

                    f.queueMessage(this.d(testId));

                    ActionItem test = this.c(testId);
                    boolean experimentChanged = false;
                    if (test != null) {
                        experimentChanged = this.d.markParticipated(testId, test.getPhase());
                    }

                    this.a(Long.valueOf(testId), experimentChanged);
                    this.a(testId);
                }

                this.L.scheduleUpload();
            }
        } finally {
            b(testId);
        }
    }

    public void a(String event, double value) {
        if (g.get()) {
            return;
        }

        synchronized (this) {
            K.addEvent(event, value);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(P[14], value);
            f.queueEvent(event, EventData.EXPLICIT, parameters);
            this.a(event, EventData.EXPLICIT, parameters);

            this.L.scheduleUpload();
        }
    }

    public void e(String event) {
        if (g.get()) {
            return;
        }

        synchronized (this) {
            K.addEvent(event, 1.0);

            HashMap<String, Object> parameters = new HashMap<>();
            f.queueEvent(event, EventData.EXPLICIT, parameters);
            this.a(event, EventData.EXPLICIT, parameters);

            this.L.scheduleUpload();
        }
    }

    public void c(String eventName, EventData type, Map<String, Object> parameters) {
        if (g.get()) {
            return;
        }

        if (ReflectionLogger.hook != null) {
            ReflectionLogger.log(P[68] + type + P[67] + (eventName == null ? P[66] : eventName) + "");
        }

        if (eventName == null) {
            throw new NullPointerException(P[69]);
        }

        // allowed types not known yet: let the queue process the event
        if (r_2 == null) {
            this.f.queueFlush();
            if (Event.flag && !r_2.contains(type)) {
                return;
            }
        } else if (!r_2.contains(type)) {
            return;
        }

        this.a(eventName, type, parameters);

        synchronized (this) {
            if (type != EventData.SESSION && type != EventData.LIFECYCLE) {
                K.addEvent(type.getV3Prefix() + b(eventName, type, parameters), 1.0);
            }

            f.queueEvent(eventName, type, parameters);

            this.L.scheduleUpload();
        }
    }

    private static String b(String eventName, EventData type, Map<String, Object> parameters) {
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

    public void a(String userId, Map<String, Object> attributes) {
        if (g.get()) {
            return;
        }

        f.queueRequest(userId, attributes);
        this.L.scheduleUpload();
    }

    public void c(String key) {
        if (g.get()) {
            return;
        }

        HashMap<String, Object> parameters = new HashMap<>();
        this.a(key, EventData.EXPLICIT, parameters);

        synchronized (this) {
            K.addEvent(key, 1.0);

            f.queueEvent(key, EventData.EXPLICIT, parameters);
            this.L.scheduleUpload();
        }
    }

    public void b(String event, double amount) {
        if (g.get()) {
            return;
        }

        synchronized (this) {
            K.addValue(event, amount);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(P[57], amount);
            f.queueEvent(event, EventData.EXPLICIT, parameters);
            this.a(event, EventData.EXPLICIT, parameters);

            this.L.scheduleUpload();
        }
    }

    public void g() {
        if (this.g.get()) {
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
            latentState = G.getCurrentRecord();
            if (latentState == null) {
                ApptimizeLogger.info(ExperimentManager.TAG, P[64]);
                return;
            }

            previousResults = this.K.getResults();
            customAttributes = this.O.getCustomValues();
            userAttributes = this.O.getUnmodifiableValues();
            lastVersion = this.K.getUploadedVersion();
            cachedEvents = this.f.loadPending();
            this.a(cachedEvents);

            endpoints = latentState.getMetaData().getVariantNames();

            if (endpoints == null || endpoints.size() == 0) {
                ApptimizeLogger.info(ExperimentManager.TAG, P[65]);
                return;
            }
        }

        HttpURLConnection connection = this.L.post(endpoints, latentState, previousResults,
                customAttributes, userAttributes, lastVersion, cachedEvents, this.getState());

        if (connection != null) {
            this.K.markUploaded(previousResults);
            this.f.upload(cachedEvents, connection);
        }
    }

    protected void a(List<JSONObject> events) {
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
                    if (type == null || r_2 == null || r_2.contains(type)) {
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

    public synchronized void shutdown() {
        if (this.g.compareAndSet(false, true)) {
            this.f.stop();
            this.K.shutdown();
            this.L.shutdown();
        }
    }

    public List<Flags> B() {
        if (g.get()) {
            return new ArrayList<>();
        }

        CachedState state = this.G.getSnapshot();
        if (state == null) {
            return new ArrayList<>();
        }

        return state.getFlags();
    }

    public MetaMetaDataVersion l() {
        return this.G.getCurrentRecord();
    }

    public synchronized void a(Map<String, Object> attributes) {
        this.a(KeyScope.CUSTOM, attributes);
    }

    public synchronized Object a(KeyScope scope, String key) {
        return this.O.getValue(scope, key);
    }

    public synchronized void a(KeyScope scope, String key, Object value) {
        this.a(scope, new SingleEntryMap(this, key, value));
    }

    public synchronized void a(KeyScope scope, Map<String, Object> metadata) {
        if (g.get()) {
            return;
        }

        boolean changed = this.O.putAll(scope, metadata);

        if (!changed || scope == KeyScope.PARTICIPATION) {
            return;
        }
        this.a(P[0]);
    }

    public synchronized void b(KeyScope scope) {
        this.f(Arrays.asList(new KeyScope[]{scope}));
    }

    // The entry points of EventDispatcher's handlers: an event or attribute call made into an analytics library
    void handle(String eventName, EventData type, Map<String, Object> parameters) {
        this.c(eventName, type, parameters);
    }

    void handle(KeyScope scope, Map<String, Object> attributes) {
        this.a(scope, attributes);
    }

    void handle(KeyScope scope) {
        this.b(scope);
    }

    public synchronized void f(List<KeyScope> scopes) {
        boolean stopEarly = Event.flag;
        if (g.get()) {
            return;
        }

        for (KeyScope scope : scopes) {
            this.O.removeByPrefix(scope);
            if (stopEarly) {
                break;
            }
        }

        this.a(P[55]);
    }

    private synchronized void a(String reason) {
        // Without a latent state there is nothing to refresh
        MetaMetaDataVersion latentState = this.G.getCurrentRecord();
        if (latentState == null || !(latentState.getMetaData() instanceof ExperimentConfig)) {
            return;
        }

        this.a(new AttributeRefreshCallback(this, reason));
    }

    private List<EventTracker2> e(List<String> names) {
        boolean stopEarly = Event.flag;
        List<EventTracker2> trackers = new ArrayList<>();

        for (EventTracker2 tracker : this.p) {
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

    public synchronized void a(ActionItem test) {
        boolean stopEarly = Event.flag;
        List<EventTracker2> trackers = this.e(this.j.getDefaults().getTrackerNames());
        if (trackers.isEmpty()) {
            return;
        }

        String testName = test.getExperimentName();
        String variantName = test.getVariantName();

        if (TextUtils.isEmpty(testName) || TextUtils.isEmpty(variantName)) {
            return;
        }

        String property = P[50];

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

        for (EventTracker2 tracker : trackers) {
            tracker.trackEvent(P[52], testDict);
            tracker.trackEventArray(P[49], activeTestNames);
            if (stopEarly) {
                break;
            }
        }
    }

    private ApptimizeTestInfo b(ActionItem test) {
        Long id = test.getVariantId();

        Date end = null;
        if (test.getEndTime() != null) {
            end = AppUtils.toDate(test.getEndTime());
        }

        Map enrollmentTimes = this.d.getEnrollmentTimes();
        Date enrollment = null;
        if (enrollmentTimes.containsKey(id)) {
            enrollment = AppUtils.toDate((Long) enrollmentTimes.get(id));
        }

        String enrollmentKey = "" + id + "" + test.getCycle();

        Integer count = (Integer) this.O.getValue(KeyScope.PARTICIPATION, enrollmentKey);
        if (count == null) {
            count = 0;
        }

        return new ApptimizeTestInfo(test.getExperimentName(), test.getVariantId(), test.getVariantCode(), test.getVariantName(), id, end, enrollment, this.d.getParticipationPhase(id.longValue()), test.getCycle(), test.getPhase(),
                count, this.getCustomerUserId(), this.getAppKey());
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        boolean stopEarly = Event.flag;
        Map<String, ApptimizeTestInfo> cachedInfos = this.l.get();
        if (cachedInfos != null) {
            ApptimizeLogger.verbose(ExperimentManager.TAG, P[1]);
            return cachedInfos;
        }

        Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();

        MetaMetaDataVersion latentState = this.G.getCurrentRecord();
        if (latentState == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        MetaData metaData = latentState.getMetaData();
        if (!(metaData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(testInfos);
        }

        ExperimentConfig config = (ExperimentConfig) metaData;
        for (Long id : this.j()) {
            ActionItem test = config.findVariantForTime(id.longValue());
            if (test == null) {
                ApptimizeLogger.error(ExperimentManager.TAG, P[4] + id + P[3]);
                if (!stopEarly) {
                    continue;
                }
            }

            ApptimizeTestInfo testInfo = this.b(test);

            testInfos.put(test.getExperimentName(), testInfo);
            if (stopEarly) {
                break;
            }
        }

        ApptimizeLogger.verbose(ExperimentManager.TAG, P[2]);
        return CommonUtils.setAndReturn(this.l, Collections.unmodifiableMap(testInfos));
    }

    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        boolean stopEarly = Event.flag;
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> cachedInfos = z.get();
        if (cachedInfos != null) {
            ApptimizeLogger.verbose(ExperimentManager.TAG, P[37]);
            return cachedInfos;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> infos = new HashMap<>();
        MetaMetaDataVersion latentState = this.G.getCurrentRecord();
        if (latentState == null) {
            return Collections.unmodifiableMap(infos);
        }

        CachedState enrolledState = this.G.getSnapshot();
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
        return CommonUtils.setAndReturn(z, Collections.unmodifiableMap(infos));
    }

    public synchronized Map<Long, Map<String, Object>> getTestMap() {
        boolean stopEarly = Event.flag;
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        MetaMetaDataVersion latentState = this.G.getCurrentRecord();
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

    public synchronized void setCustomerUserId(String userId) {
        if (!CommonUtils.equalsNullSafe(this.N, userId)) {
            this.a(this.G.getSnapshot());
            this.a();

            this.N = userId;

            f.setUserId(userId);
            G.setUserId(userId);

            this.f(Arrays.asList(new KeyScope[]{KeyScope.CUSTOM, KeyScope.DEFAULT, KeyScope.INTEGRATION, KeyScope.IMPORTED, KeyScope.EXTERNAL}));

            this.a(null, this.G.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return this.N;
    }

    public String getAppKey() {
        return this.A;
    }

    public void a(Apptimize.OnExperimentRunListener listener) {
        this.H.set(listener);
    }

    public void a(Apptimize.OnTestRunListener listener) {
        this.k.set(listener);
    }

    public void a(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.D.set(listener);
    }

    public void b(Apptimize.OnExperimentsProcessedListener listener) {
        this.u.add(listener);
    }

    public void a(Apptimize.OnExperimentsProcessedListener listener) {
        this.u.remove(listener);
    }

    public void a(Apptimize.MetadataStateChangedListener listener) {
        this.metadataListeners.add(listener);
    }

    public void b(Apptimize.MetadataStateChangedListener listener) {
        this.metadataListeners.remove(listener);
    }

    final synchronized Set<Long> j() {
        return G.getKeys();
    }

    public synchronized AttributeStore getDataStore() {
        return this.q;
    }

    public CachedState getState() {
        return G.getSnapshot();
    }

    public synchronized Map<String, Object> getMetadata() {
        return Collections.unmodifiableMap(this.O.getUnmodifiableValues());
    }

    public synchronized Map<String, Object> getSystemMetadata() {
        return O.getSystemValues();
    }

    public synchronized Map<String, Object> getMetadataByType(AttributeQuery filter) {
        return O.filter(filter);
    }

    public synchronized Map<String, Object> a(KeyScope scope) {
        return this.O.getUnqualifiedValues(scope);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.x.getFeatureFlags());
    }

    public synchronized Map<String, Set<String>> getDeviceInfo() {
        return Collections.unmodifiableMap(this.a.getAttributeValues());
    }

    public static Map<String, Object> a(AttributeMap store, KeyScope scope) {
        return store.getUnqualifiedValues(scope);
    }

    private void a() {
        ApptimizeLogger.verbose(TAG, P[17]);
        l.set(null);
        z.set(null);
    }

    static void access$200(ExperimentManager manager, boolean resetTrackBucket, PreviousResults previousResults) {
        manager.a(resetTrackBucket, previousResults);
    }

    static void access$600(ExperimentManager manager, CachedState oldState, CachedState newState) {
        manager.a(oldState, newState);
    }

    static void access$700(ExperimentManager manager, ActionItem test) {
        manager.c(test);
    }

    static void access$800(ExperimentManager manager, ActionItem test, Apptimize.UnenrollmentReason reason) {
        manager.a(test, reason);
    }

    static void access$900(ExperimentManager manager, PreviousResults previousResults) {
        manager.a(previousResults);
    }

    static void access$1100(ExperimentManager manager, List listeners) {
        manager.notifyProcessedListeners(listeners);
    }

    static void access$1300(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ActionItem test,
            Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolledListener(listener, test, reason);
    }

    static void access$1400(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ActionItem test) {
        manager.notifyEnrolledListener(listener, test);
    }

    static void access$1800(ExperimentManager manager, Integer delta) {
        manager.a(delta);
    }

    static void access$2100(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, Apptimize.OnTestRunListener testListener,
            Long testId, boolean firstEnrollment) {
        manager.dispatchRunListeners(listener, testListener, testId, firstEnrollment);
    }

    static QueuedMessage access$2300(ExperimentManager manager, long testId) {
        return manager.d(testId);
    }
}
