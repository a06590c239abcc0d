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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ExperimentManager {
    static final String e;
    private final mf m;
    private final vd E;
    final wn L;
    final mb f;
    private final lv K;
    private final l4 O;
    private final k5 x;
    private final te a;
    private final vp d;
    final boolean C;
    private final boolean M;
    private final String A;
    private String N;
    private final o1 q;
    private final Context i;
    private final sb s;
    private final mi J;
    private s2 I;
    private int t = 0;
    final AtomicBoolean g = new AtomicBoolean(false);
    private final AtomicReference<Apptimize.OnExperimentRunListener> H = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestRunListener> k = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> D = new AtomicReference<>();
    final List<ck> B = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> u = new CopyOnWriteArrayList<>();
    final List<Apptimize.MetadataStateChangedListener> b = new CopyOnWriteArrayList<>();
    private final List<mr> o = new CopyOnWriteArrayList<>();
    private final Set<Long> w;
    private boolean F;
    e0 v;
    private List<kv> p;
    private l8 j;
    private AtomicReference<Map<String, ApptimizeTestInfo>> l = new AtomicReference<>();
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> z = new AtomicReference<>();
    private Set<cf> r_2 = null;
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> y = new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    private final sd G;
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
            // the first character is transformed before the length is checked
            do {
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
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        P = decoded;
        e = ExperimentManager.class.getSimpleName();
    }

    public ExperimentManager(vd metaDataManager, mb eventQueue, lv sessionTracker, l4 metadataStore, k5 featureFlags,
            te deviceInfo, vp variantStore,
            Apptimize.OnExperimentRunListener experimentRunListener,
            Apptimize.OnTestRunListener testRunListener, Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners, List<Apptimize.MetadataStateChangedListener> metadataListeners,
            o1 dataStore, String apiKey, String appKey, String userId,
            Map<String, Object> customAttributes, Map<String, Object> userAttributes,
            o7 experimentStateCache, o7 eventCache, ot eventSink,
            wn lifecycle, Context context, mi configProvider, l8 experimentConfig,
            boolean shouldRefresh, boolean reportToTrackers, boolean forceSync, boolean deltaEnrollment) {
        boolean stopEarly = ke.d;
        this.m = configProvider.c();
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
            this.b.addAll(metadataListeners);
        }

        this.C = shouldRefresh;

        this.j = experimentConfig;

        this.M = reportToTrackers;

        this.F = forceSync;

        this.s = new sb(vg.d);
        this.p = new pj(this);
        this.v = new e0(this);
        this.v.a();

        try {
            this.I = new h(this).a(P[61], ExperimentManager.class.getDeclaredMethod("", Integer.class)).a(configProvider.f());
        } catch (NoSuchMethodException ex) {
            c7.g(ExperimentManager.e, P[63], ex);
        }

        deviceInfo.a(new o_(this));

        List components = new ArrayList<>();
        components.add(new sl(experimentConfig));
        components.add(deviceInfo.a());
        components.add(eventSink);

        this.G = new sd(metaDataManager, experimentStateCache, eventCache, components, this, experimentConfig, featureFlags, appKey, userId, apiKey, configProvider, deviceInfo.f());

        lifecycle.a(this);

        G.a(new p4(this));

        if (metadataStore.a(mz.g, customAttributes) || metadataStore.a(mz.k, userAttributes)) {
            List enrolledSnapshots = new LinkedList<>();
            for (Long id : this.j()) {
                enrolledSnapshots.add(this.d(id.longValue()));
                if (stopEarly) {
                    e5.c++;
                    break;
                }
            }
            eventQueue.a(this.j(), enrolledSnapshots);
        }

        r0 latentState = metaDataManager.g();
        Set<Long> enrolledIds;
        if (latentState != null) {
            // restore the enrolled ids from the persisted state
            enrolledIds = latentState.i();
            c7.p(ExperimentManager.e, P[62] + enrolledIds.toString());
            if (stopEarly) {
                enrolledIds = new HashSet<>();
            }
        } else {
            enrolledIds = new HashSet<>();
        }
        this.w = enrolledIds;

        if (!(deltaEnrollment && latentState != null)) {
            this.n.set(false);
            this.a(false);
        }
    }

    private synchronized void a(boolean fromBackgroundThread) {
        this.a(new q0(this, fromBackgroundThread));
    }

    public synchronized void s() {
        if (this.i() != null) {
            this.n.set(false);
            if (this.c) {
                return;
            }

            this.o();
            return;
        }

        if (this.n.compareAndSet(true, false)) {
            this.a(true);
            if (!ke.d) {
                return;
            }
        }

        this.o();
    }

    private void a(w7 state) {
        boolean stopEarly = ke.d;
        if (state == null) {
            return;
        }

        for (u4 test : state.a(state.g())) {
            this.a(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (stopEarly) {
                break;
            }
        }
    }

    private void a(w7 oldState, w7 newState) {
        // Compare the tests in both enrollment states
        w7.a(oldState, newState, new cr(this));
    }

    final synchronized void r() {
        this.a(new q_(this));
    }

    private synchronized void a(q1 callback) {
        sq previousResults = this.K.a();

        this.G.a(previousResults, w, F, this.A(), new qz(this, previousResults, callback));
    }

    private synchronized void a(sq previousResults) {
        c7.k(ExperimentManager.e, P[16]);

        w7 state = this.i();

        if (state != null) {
            d.a(state);
        }

        if (previousResults.c() > this.K.g() || f.h()) {
            this.L.c();
        }
    }

    synchronized void a(cz config, String sessionId, String resourceUri, boolean isSnapshot, q1 callback) {
        if (g.get()) {
            return;
        }

        this.G.a(config, sessionId, resourceUri, isSnapshot, this.K.a(), w, F, this.A(), callback);
    }

    void a(cz config, String sessionId, String resourceUri, boolean isSnapshot) {
        b(config, sessionId, resourceUri, isSnapshot, new qo(this));
    }

    void b(cz config, String sessionId, String resourceUri, boolean isSnapshot, q1 callback) {
        this.s.a(new ir(this, config, sessionId, resourceUri, isSnapshot, callback));
    }

    public synchronized void a(cz config, String sessionId, String resourceUri, q1 callback) {
        if (g.get()) {
            return;
        }

        this.G.a(config, sessionId, resourceUri, this.K.a(), w, F, this.A(), callback);
    }

    public synchronized void a(cz config) {
        if (g.get()) {
            return;
        }
        this.G.a(config);
    }

    public synchronized void z() {
        if (g.get()) {
            return;
        }
        this.G.g();
    }

    private synchronized void a(boolean resetTrackBucket, sq previousResults) {
        boolean stopEarly = ke.d;
        this.r_2 = this.j.f().j();

        this.f.a(this.r_2);

        this.h.clear();

        List enrolledSnapshots = new LinkedList<>();
        for (Long id : this.j()) {
            enrolledSnapshots.add(this.d(id.longValue()));
            if (stopEarly) {
                break;
            }
        }

        if (resetTrackBucket) {
            f.a(-1, this.j(), enrolledSnapshots);
        }
        if (!resetTrackBucket || stopEarly) {
            int trackBucket = this.l().e().c();
            f.a(trackBucket, this.j(), enrolledSnapshots);
        }

        this.d.a(this.i());

        this.K.a(previousResults.e(), previousResults.a());

        Map customAttributes;
        try {
            customAttributes = this.q.a();
        } catch (RuntimeException ex) {
            c7.c(ExperimentManager.e, P[34], ex);
            customAttributes = new HashMap<>();
        }

        if (O.a(mz.f, customAttributes)) {
            f.a(this.j(), enrolledSnapshots);
        }

        this.L.d();

        this.c();
        this.o();
    }

    final void c() {
        vg.a.submit(new ig(this));
    }

    final void o() {
        this.c = true;
        c7.a(e, P[56]);

        this.a();

        CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> localCopy = new CopyOnWriteArrayList<>(this.u);
        wv.g(new ib(this, localCopy));
    }

    private void b(List<Apptimize.OnExperimentsProcessedListener> localCopy) {
        c7.a(e, P[36]);

        ld.a(new iv(this, localCopy));
    }

    public void a(EnumSet<wg> set) {
        this.b(this.c(set));
    }

    public void b(boolean hasConnectivity) {
        this.c(hasConnectivity);
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> m() {
        return this.c(r.j().o());
    }

    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> c(EnumSet<wg> set) {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

        if (this.i() != null) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }

        if (set.contains(wg.e) || set.contains(wg.d) || set.contains(wg.a)) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }

        if (!set.contains(wg.b)) {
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
        ld.a(new i2(this, flags));
    }

    private void c(boolean hasConnectivity) {
        ld.a(new i9(this, hasConnectivity));
    }

    private void a(u4 test, Apptimize.UnenrollmentReason reason) {
        this.a();

        Apptimize.OnTestEnrollmentChangedListener listener = D.get();
        wv.g(new ie(this, listener, test, reason));
    }

    private void a(Apptimize.OnTestEnrollmentChangedListener listener, u4 test,
            Apptimize.UnenrollmentReason reason) {
        if (listener != null) {
            ApptimizeTestInfo testInfo = this.b(test);

            ld.a(new i8(this, listener, testInfo, reason));
        }
    }

    private void c(u4 test) {
        this.a();

        Apptimize.OnTestEnrollmentChangedListener listener = D.get();
        wv.g(new it(this, listener, test));
    }

    private void a(Apptimize.OnTestEnrollmentChangedListener listener, u4 test) {
        if (listener != null) {
            ApptimizeTestInfo testInfo = this.b(test);

            ld.a(new iq(this, listener, testInfo));
        }
    }

    final synchronized wp A() {
        int currentTrackBucket = 0;
        if (this.l() != null) {
            currentTrackBucket = this.l().e().c();
        }

        return new wp(this.q, this.d(), this.y(), this.t(), this.v(), this.j.f(), currentTrackBucket);
    }

    public void b(Long testId) {
        if (g.get()) {
            return;
        }

        w.add(testId);
        this.r();
        this.q();
    }

    public void a(Long testId) {
        if (g.get()) {
            return;
        }

        w.remove(testId);
        this.r();
        this.q();
    }

    public void p() {
        if (g.get()) {
            return;
        }

        w.clear();
        this.r();
        this.q();
    }

    public void a(ck listener) {
        this.B.add(listener);
    }

    public void a(mr listener) {
        this.o.add(listener);
    }

    public void q() {
        if (g.get()) {
            return;
        }

        r0 current = E.g();
        if (current == null) {
            c7.r(ExperimentManager.e, P[15]);
            return;
        }
        r0 updated = current.a(w);
        E.a(updated);
    }

    public void h() {
        if (g.get()) {
            return;
        }

        r0 current = E.g();
        if (current == null) {
            c7.r(ExperimentManager.e, P[35]);
            return;
        }
        r0 updated = current.a(m.b(), m.c());
        E.a(updated);
    }

    public Long u() {
        r0 current = E.g();

        return current != null ? Long.valueOf(current.b()) : null;
    }

    private void a(Integer delta) {
        c7.c(ExperimentManager.e, P[59] + delta);

        if (!this.J.f().h()) {
            this.I.a(P[60], delta);
            if (!ke.d) {
                return;
            }
        }

        this.t += delta.intValue();
        c7.c(ExperimentManager.e, P[58] + this.t);

        if (t != 0) {
            return;
        }

        synchronized (this) {
            G.h();
        }
    }

    public void a(lc callback) {
        callback.a(new p7(this));
    }

    public void d(List<c1> events) {
        if (g.get()) {
            return;
        }

        f.b(events);
    }

    public void c(List<c1> events) {
        if (g.get()) {
            return;
        }

        f.a(events);
    }

    public bi b(String key) {
        if (g.get()) {
            return null;
        }

        Long testId = null;
        try {
            synchronized (this) {
                w7 state = this.i();

                if (state != null) {
                    testId = (Long) state.b().get(key);

                    bi value = (bi) state.c().get(key);
                    if (value != null) {
                        return value;
                    }

                    bi variable = (bi) state.e().get(key);
                    if (variable != null) {
                        if (variable instanceof br) {
                            c7.a(ExperimentManager.e, P[70] + bh.a(key) + P[72]);
                        }
                        if (!(variable instanceof br) || ke.d) {
                            c7.a(ExperimentManager.e, P[73] + bh.a(key) + P[71]);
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
        boolean stopEarly = ke.d;
        for (mr listener : this.o) {
            listener.a(testId);
            if (stopEarly) {
                break;
            }
        }
    }

    private void a(String eventName, cf type, Map<String, Object> parameters) {
        boolean stopEarly = ke.d;
        for (mr listener : this.o) {
            listener.a(eventName, type, parameters);
            if (stopEarly) {
                break;
            }
        }
    }

    private void a(Long testId, boolean firstEnrollment) {
        // local copies, in case one of the callbacks sets the listener to null
        Apptimize.OnExperimentRunListener experimentListener = H.get();
        Apptimize.OnTestRunListener testListener = k.get();

        wv.g(new ij(this, experimentListener, testListener, testId, firstEnrollment));
    }

    private void a(Apptimize.OnExperimentRunListener listener, Apptimize.OnTestRunListener testListener, Long testId, boolean firstEnrollment) {
        u4 test;
        ApptimizeTestInfo testInfo;

        synchronized (this) {
            w7 state = this.i();
            if (state == null) {
                return;
            }

            c0 metaData = state.h().e();
            if (metaData instanceof cz) {
                test = ((cz) metaData).a(testId.longValue());

                testInfo = this.b(test);

                if (firstEnrollment) {
                    if (this.M) {
                        this.a(test);
                    }
                    Set variants = new HashSet<>();
                    variants.add(e0.a(testInfo, false));
                    variants.add(e0.a(testInfo, true));
                    this.v.b(variants);
                }
                if (ke.d) {
                    test = null;
                    testInfo = null;
                }
            } else {
                test = null;
                testInfo = null;
            }
        }

        if (test != null) {
            qc.a(P[8] + firstEnrollment + P[9] + (listener != null ? P[7] : P[6]) + " " + test.f() + "" + test.g() + "" + test.j());
            if (listener != null) {
                ld.a(new ih(this, listener, test, firstEnrollment));
            }
        }

        if (testInfo != null && testListener != null) {
            ld.a(new ii(this, testListener, testInfo, firstEnrollment));
        }
    }

    public synchronized void f(String key) {
        if (g.get()) {
            return;
        }

        // Clear the caches so the enrolled variant data is updated
        this.a();

        w7 state = this.i();
        if (state == null) {
            return;
        }

        Long testId = (Long) state.b().get(key);
        if (testId == null) {
            return;
        }

        u4 test = this.c(testId.longValue());
        if (test == null) {
            return;
        }

        if (state.c().containsKey(key)) {
            boolean experimentChanged = this.d.a(testId.longValue(), test.i());

            if (!h.add(testId)) {
                // test already queued
                return;
            }

            if (qc.n != null) {
                qc.a(P[5] + testId + "" + test.g() + "" + test.j());
            }

            K.a(testId.longValue());

            f.a(this.d(testId.longValue()));

            this.a(testId, experimentChanged);
            this.a(testId.longValue());
            this.L.d();
        }
    }

    private u4 c(long testId) {
        r0 state = this.G.i();
        if (state == null) {
            state = this.i().h();
            if (state == null) {
                return null;
            }
        }

        c0 metaData = state.e();
        if (!(metaData instanceof cz)) {
            return null;
        }

        return ((cz) metaData).a(testId);
    }

    private sf d(long testId) {
        u4 test = this.c(testId);
        if (test == null) {
            return new sf(testId, -1L, -1L);
        }
        return new sf(test.f(), test.m(), test.i());
    }

    private void a(long testId) {
        u4 test = this.c(testId);
        if (test == null) {
            return;
        }

        if (test.i() != -1) {
            String updateKey = "" + testId + "" + test.m();
            String compoundKey = "" + test.l() + "" + test.m();

            if (O.a(mz.h, updateKey) == null || O.a(mz.h, compoundKey) == null) {
                c7.n(ExperimentManager.e, P[11] + updateKey + P[13] + compoundKey + P[10] + String.valueOf(test.i()));

                this.a(mz.h, updateKey, new Integer(test.i()));
                this.a(mz.h, compoundKey, new Integer(test.i()));
                if (!ke.d) {
                    return;
                }
            }
            c7.n(ExperimentManager.e, P[12]);
        }
    }

    public void e(long testId) {
        if (g.get()) {
            bt.a(P[45] + testId);
            return;
        }
        bt.a(P[44] + testId);

        synchronized (this) {
            if (!h.add(testId)) {
                bt.b(P[47], Long.valueOf(testId));
                if (this.j().contains(testId)) {
                    bt.b(P[48], Long.valueOf(testId));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                K.a(testId);

                if (this.j().contains(testId)) {
                    bt.b(P[46], Long.valueOf(testId));

                    f.a(this.d(testId));

                    u4 test = this.c(testId);
                    boolean experimentChanged = false;
                    if (test != null) {
                        experimentChanged = this.d.a(testId, test.i());
                    }

                    this.a(Long.valueOf(testId), experimentChanged);
                    this.a(testId);
                }

                this.L.d();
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
            K.a(event, value);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(P[14], value);
            f.a(event, cf.c, parameters);
            this.a(event, cf.c, parameters);

            this.L.d();
        }
    }

    public void e(String event) {
        if (g.get()) {
            return;
        }

        synchronized (this) {
            K.a(event, 1.0);

            HashMap<String, Object> parameters = new HashMap<>();
            f.a(event, cf.c, parameters);
            this.a(event, cf.c, parameters);

            this.L.d();
        }
    }

    public void c(String eventName, cf type, Map<String, Object> parameters) {
        if (g.get()) {
            return;
        }

        if (qc.n != null) {
            qc.a(P[68] + type + P[67] + (eventName == null ? P[66] : eventName) + "");
        }

        if (eventName == null) {
            throw new NullPointerException(P[69]);
        }

        // allowed types not known yet: let the queue process the event
        if (r_2 == null) {
            this.f.b();
            if (ke.d && !r_2.contains(type)) {
                return;
            }
        } else if (!r_2.contains(type)) {
            return;
        }

        this.a(eventName, type, parameters);

        synchronized (this) {
            if (type != cf.l && type != cf.m) {
                K.a(type.getV3Prefix() + b(eventName, type, parameters), 1.0);
            }

            f.a(eventName, type, parameters);

            this.L.d();
        }
    }

    private static String b(String eventName, cf type, Map<String, Object> parameters) {
        boolean stopEarly = ke.d;
        if (type != cf.b && type != cf.d) {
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

        f.a(userId, attributes);
        this.L.d();
    }

    public void c(String key) {
        if (g.get()) {
            return;
        }

        HashMap<String, Object> parameters = new HashMap<>();
        this.a(key, cf.c, parameters);

        synchronized (this) {
            K.a(key, 1.0);

            f.a(key, cf.c, parameters);
            this.L.d();
        }
    }

    public void b(String event, double amount) {
        if (g.get()) {
            return;
        }

        synchronized (this) {
            K.b(event, amount);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(P[57], amount);
            f.a(event, cf.c, parameters);
            this.a(event, cf.c, parameters);

            this.L.d();
        }
    }

    public void g() {
        if (this.g.get()) {
            return;
        }

        r0 latentState;
        sq previousResults;
        Map customAttributes;
        Map userAttributes;
        long lastVersion;
        List<JSONObject> cachedEvents;
        List endpoints;
        synchronized (this) {
            latentState = G.i();
            if (latentState == null) {
                c7.h(ExperimentManager.e, P[64]);
                return;
            }

            previousResults = this.K.a();
            customAttributes = this.O.g();
            userAttributes = this.O.a();
            lastVersion = this.K.g();
            cachedEvents = this.f.d();
            this.a(cachedEvents);

            endpoints = latentState.e().f();

            if (endpoints == null || endpoints.size() == 0) {
                c7.h(ExperimentManager.e, P[65]);
                return;
            }
        }

        HttpURLConnection connection = this.L.a(endpoints, latentState, previousResults,
                customAttributes, userAttributes, lastVersion, cachedEvents, this.i());

        if (connection != null) {
            this.K.a(previousResults);
            this.f.a(cachedEvents, connection);
        }
    }

    protected void a(List<JSONObject> events) {
        boolean stopEarly = ke.d;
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
                    cf type = ke.a.get(typePrefix);
                    if (type == null || r_2.contains(type)) {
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

    public synchronized void e() {
        if (this.g.compareAndSet(false, true)) {
            this.f.e();
            this.K.h();
            this.L.b();
        }
    }

    public List<v_> B() {
        if (g.get()) {
            return new ArrayList<>();
        }

        w7 state = this.G.f();
        if (state == null) {
            return new ArrayList<>();
        }

        return state.a();
    }

    public r0 l() {
        return this.G.i();
    }

    public synchronized void a(Map<String, Object> attributes) {
        this.a(mz.g, attributes);
    }

    public synchronized Object a(mz scope, String key) {
        return this.O.a(scope, key);
    }

    public synchronized void a(mz scope, String key, Object value) {
        this.a(scope, new vm(this, key, value));
    }

    public synchronized void a(mz scope, Map<String, Object> metadata) {
        if (g.get()) {
            return;
        }

        boolean changed = this.O.a(scope, metadata);

        if (!changed || scope == mz.h) {
            return;
        }
        this.a(P[0]);
    }

    public synchronized void b(mz scope) {
        this.f(Arrays.asList(new mz[]{scope}));
    }

    public synchronized void f(List<mz> scopes) {
        boolean stopEarly = ke.d;
        if (g.get()) {
            return;
        }

        for (mz scope : scopes) {
            this.O.a(scope);
            if (stopEarly) {
                break;
            }
        }

        this.a(P[55]);
    }

    private synchronized void a(String reason) {
        // Without a latent state there is nothing to refresh
        r0 latentState = this.G.i();
        if (latentState == null || !(latentState.e() instanceof cz)) {
            return;
        }

        this.a(new qu(this, reason));
    }

    private List<kv> e(List<String> names) {
        boolean stopEarly = ke.d;
        List<kv> trackers = new ArrayList<>();

        for (kv tracker : this.p) {
            if (!tracker.b()) {
                continue;
            }
            for (String name : names) {
                if (name.contentEquals(tracker.a())) {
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

    public synchronized void a(u4 test) {
        boolean stopEarly = ke.d;
        List<kv> trackers = this.e(this.j.f().d());
        if (trackers.isEmpty()) {
            return;
        }

        String testName = test.g();
        String variantName = test.j();

        if (TextUtils.isEmpty(testName) || TextUtils.isEmpty(variantName)) {
            return;
        }

        String property = P[50];

        Map<String, Object> testDict = new HashMap<>();
        testDict.put(P[54], test.g());
        testDict.put(P[53], test.j());
        testDict.put(P[51], testName + "" + variantName);

        Map<String, ApptimizeTestInfo> testInfos = this.x();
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

        for (kv tracker : trackers) {
            tracker.a(P[52], testDict);
            tracker.a(P[49], activeTestNames);
            if (stopEarly) {
                break;
            }
        }
    }

    private ApptimizeTestInfo b(u4 test) {
        Long id = test.f();

        Date end = null;
        if (test.k() != null) {
            end = ld.a(test.k());
        }

        Map enrollmentTimes = this.d.a();
        Date enrollment = null;
        if (enrollmentTimes.containsKey(id)) {
            enrollment = ld.a((Long) enrollmentTimes.get(id));
        }

        String enrollmentKey = "" + id + "" + test.m();

        Integer count = (Integer) this.O.a(mz.h, enrollmentKey);
        if (count == null) {
            count = 0;
        }

        return new ApptimizeTestInfo(test.g(), test.l(), test.n(), test.j(), id, end, enrollment, this.d.a(id.longValue()), test.m(), test.i(),
                count, this.w(), this.f());
    }

    public synchronized Map<String, ApptimizeTestInfo> x() {
        boolean stopEarly = ke.d;
        Map<String, ApptimizeTestInfo> cachedInfos = this.l.get();
        if (cachedInfos != null) {
            c7.s(ExperimentManager.e, P[1]);
            return cachedInfos;
        }

        Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();

        r0 latentState = this.G.i();
        if (latentState == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        c0 metaData = latentState.e();
        if (!(metaData instanceof cz)) {
            return Collections.unmodifiableMap(testInfos);
        }

        cz config = (cz) metaData;
        for (Long id : this.j()) {
            u4 test = config.a(id.longValue());
            if (test == null) {
                c7.i(ExperimentManager.e, P[4] + id + P[3]);
                if (!stopEarly) {
                    continue;
                }
            }

            ApptimizeTestInfo testInfo = this.b(test);

            testInfos.put(test.g(), testInfo);
            if (stopEarly) {
                break;
            }
        }

        c7.s(ExperimentManager.e, P[2]);
        return wc.a(this.l, Collections.unmodifiableMap(testInfos));
    }

    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> k() {
        boolean stopEarly = ke.d;
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> cachedInfos = z.get();
        if (cachedInfos != null) {
            c7.s(ExperimentManager.e, P[37]);
            return cachedInfos;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> infos = new HashMap<>();
        r0 latentState = this.G.i();
        if (latentState == null) {
            return Collections.unmodifiableMap(infos);
        }

        w7 enrolledState = this.G.f();
        if (enrolledState == null) {
            return Collections.unmodifiableMap(infos);
        }

        c0 metaData = latentState.e();
        if (!(metaData instanceof cz)) {
            return Collections.unmodifiableMap(infos);
        }

        cz config = (cz) metaData;

        Collection featureFlags = enrolledState.e().values();
        List<v_> enrolledTests = enrolledState.a();

        for (m8 experiment : config.k()) {
            List filters = experiment.i();
            if (filters == null && !stopEarly) {
                continue;
            }

            Iterator iterator = filters.iterator();
            while (iterator.hasNext()) {
                bh filter = (bh) iterator.next();
                boolean matches = (filter instanceof bi && featureFlags.contains(filter))
                        || (filter instanceof ba && enrolledTests.contains(((ba) filter).f()));
                if (matches) {
                    String identifier = experiment.j();
                    qr kind = experiment.h() ? qr.a : qr.c;
                    infos.put(identifier, new ApptimizeInstantUpdateOrWinnerInfo(kind, experiment.h() ? experiment.l() : null,
                            experiment.h() ? experiment.j() : null, experiment.k() ? experiment.f() : null,
                            experiment.k() ? experiment.j() : null, experiment.c(), experiment.e(), this.w(), this.f()));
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

        c7.s(ExperimentManager.e, P[38]);
        return wc.a(z, Collections.unmodifiableMap(infos));
    }

    public synchronized Map<Long, Map<String, Object>> n() {
        boolean stopEarly = ke.d;
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        r0 latentState = this.G.i();
        if (latentState == null) {
            return Collections.unmodifiableMap(infos);
        }

        c0 metaData = latentState.e();
        if (!(metaData instanceof cz)) {
            return Collections.unmodifiableMap(infos);
        }

        for (u4 test : ((cz) metaData).h()) {
            Map<String, Object> testDict = new HashMap<>();
            testDict.put(P[42], test.f());
            testDict.put(P[39], test.j());
            testDict.put(P[40], test.l());
            testDict.put(P[41], test.g());

            infos.put(test.f(), Collections.unmodifiableMap(testDict));
            if (stopEarly) {
                break;
            }
        }

        return Collections.unmodifiableMap(infos);
    }

    public synchronized void d(String userId) {
        if (!wc.a(this.N, userId)) {
            this.a(this.G.f());
            this.a();

            this.N = userId;

            f.a(userId);
            G.a(userId);

            this.f(Arrays.asList(new mz[]{mz.g, mz.a, mz.j, mz.c, mz.i}));

            this.a(null, this.G.f());
        }
    }

    public String w() {
        return this.N;
    }

    public String f() {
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
        this.b.add(listener);
    }

    public void b(Apptimize.MetadataStateChangedListener listener) {
        this.b.remove(listener);
    }

    final synchronized Set<Long> j() {
        return G.k();
    }

    public synchronized o1 b() {
        return this.q;
    }

    public w7 i() {
        return G.f();
    }

    public synchronized Map<String, Object> d() {
        return Collections.unmodifiableMap(this.O.a());
    }

    public synchronized Map<String, Object> y() {
        return O.f();
    }

    public synchronized Map<String, Object> a(q filter) {
        return O.a(filter);
    }

    public synchronized Map<String, Object> a(mz scope) {
        return this.O.b(scope);
    }

    public synchronized Map<String, Boolean> t() {
        return Collections.unmodifiableMap(this.x.a());
    }

    public synchronized Map<String, Set<String>> v() {
        return Collections.unmodifiableMap(this.a.g());
    }

    public static Map<String, Object> a(l4 store, mz scope) {
        return store.b(scope);
    }

    private void a() {
        c7.s(e, P[17]);
        l.set(null);
        z.set(null);
    }

    static void access$200(ExperimentManager manager, boolean resetTrackBucket, sq previousResults) {
        manager.a(resetTrackBucket, previousResults);
    }

    static void access$600(ExperimentManager manager, w7 oldState, w7 newState) {
        manager.a(oldState, newState);
    }

    static void access$700(ExperimentManager manager, u4 test) {
        manager.c(test);
    }

    static void access$800(ExperimentManager manager, u4 test, Apptimize.UnenrollmentReason reason) {
        manager.a(test, reason);
    }

    static void access$900(ExperimentManager manager, sq previousResults) {
        manager.a(previousResults);
    }

    static void access$1100(ExperimentManager manager, List listeners) {
        manager.b(listeners);
    }

    static void access$1300(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, u4 test,
            Apptimize.UnenrollmentReason reason) {
        manager.a(listener, test, reason);
    }

    static void access$1400(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, u4 test) {
        manager.a(listener, test);
    }

    static void access$1800(ExperimentManager manager, Integer delta) {
        manager.a(delta);
    }

    static void access$2100(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, Apptimize.OnTestRunListener testListener,
            Long testId, boolean firstEnrollment) {
        manager.a(listener, testListener, testId, firstEnrollment);
    }

    static sf access$2300(ExperimentManager manager, long testId) {
        return manager.d(testId);
    }
}
