/*
 * Simulates several processes of one app inside a single Robolectric JVM. Each simulated process
 * gets its own pid (set on ShadowProcess) and its own ServiceBridge over a fresh
 * ExperimentRegistry, and all of them bind to the one ApptimizeService hosted by ServiceHost.
 * Bridge traffic runs on background threads while bindings connect on the main looper. Each step
 * therefore sends a message and then drains with ServiceHost.drainUntil until a visible effect
 * appears. The tests cover the single-owner session lock, a disable reaching joined and later
 * processes, a message resent after a dead binder, and the ComponentBridge replay and checksum.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.DeadObjectException;
import android.os.IBinder;

import java.lang.reflect.Proxy;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The other processes, through the real service (under Robolectric's service controller), hub and clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ProcessMessengerTest {
    private Application app;
    private ApptimizeCore core;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        core = Apptimize.getCore();
        // Hosting the service before any bridge exists gives every bindService made during the
        // test a binder to connect to.
        ServiceHost.bind(app);
    }

    @After
    public void tearDown() {
        // Restores the pid, because ShadowProcess state is global to the JVM.
        ShadowProcess.reset();
        TestApp.restart(); // the clients' threads outlive the test: a late stop notice finds no runtime to disable
    }

    /** Another process of the app: its own pid and registry, the same service. */
    private ServiceBridge process(int pid) {
        // The pid is global and the last call wins, so it is set here before the bridge is built,
        // and ask sets it again before each send.
        ShadowProcess.setPid(pid);
        return new ServiceBridge(new ExperimentRegistry(), app, core.clientConfig.getStorage());
    }

    /**
     * Binds, then waits until the bridge holds its remote; the assertion fails if drainUntil gives
     * up after 10 seconds.
     */
    private static void join(ServiceBridge client) {
        client.bind();
        assertTrue(ServiceHost.drainUntil(() -> client.remote != null));
    }

    /**
     * Holds the last answer: true after start, false after stop, and null while an answer is
     * awaited.
     */
    private static final class Session implements ServiceChannel.Listener {
        final AtomicReference<Boolean> granted = new AtomicReference<Boolean>();

        @Override
        public void start() {
            granted.set(true);
        }

        @Override
        public void stop() {
            granted.set(false);
        }
    }

    /**
     * Clearing the answer to null first means the wait ends only on a reply to this handshake,
     * never on an older one. The pid is set so that the handshake is sent as that process.
     */
    private static boolean ask(ServiceBridge client, Session session, int pid) {
        session.granted.set(null);
        ShadowProcess.setPid(pid);
        client.sendHandshake();
        assertTrue(ServiceHost.drainUntil(() -> session.granted.get() != null));
        return session.granted.get();
    }

    @Test
    public void sessionLockIsGrantedToOneProcessUntilReleased() {
        ServiceBridge first = process(2002);
        ServiceBridge second = process(3003);
        Session a = new Session();
        Session b = new Session();
        first.setListener(a);
        second.setListener(b);

        assertTrue(ask(first, a, 2002));
        // The second process is refused while the first holds the lock.
        assertFalse(ask(second, b, 3003));
        assertTrue(ask(first, a, 2002)); // the owner may ask again

        ShadowProcess.setPid(2002);
        first.sendShutdown();
        long end = System.currentTimeMillis() + 10000;
        boolean granted = false;
        // Each ask can itself wait up to 10 seconds, so the deadline is checked only between asks.
        while (!granted && System.currentTimeMillis() < end) { // the release and the request travel on two queues
            granted = ask(second, b, 3003);
        }
        assertTrue(granted);
        // The lock has moved to the second process, so the former owner is now refused.
        assertFalse(ask(first, a, 2002));
    }

    @Test
    public void disableInOneProcessStopsEveryJoinedProcessAndALaterJoiner() {
        assertTrue(core.clientConfig.getScheduler().isLocal()); // the service's process: its hub is the hub
        ServiceBridge other = process(2002);
        ServiceBridge third = process(3003);
        join(other);
        join(third);

        Apptimize.disable();
        assertTrue(ServiceHost.drainUntil(() -> other.stopped && third.stopped));
        // The disable stops the scheduler's registry but leaves Apptimize.callGuard enabled.
        assertTrue(Apptimize.callGuard.isEnabled());
        assertFalse(core.clientConfig.getScheduler().isEnabled());
        // A process that joins after the disable is stopped as well, with no second disable call.
        ServiceBridge late = process(4004);
        join(late);
        assertTrue(ServiceHost.drainUntil(() -> late.stopped));
    }

    @Test
    public void aMessageWaitingOnADeadServiceIsSentOnceTheServiceIsBack() {
        // Every transact throws DeadObjectException, so any send fails as if the service's process
        // had died. hashCode and equals give the proxy identity semantics; every other method
        // returns null.
        IBinder dead = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transact":
                            throw new DeadObjectException();
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
        // Replaces the binder registered in setUp, so the next bind connects to the dead one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), dead);
        ServiceBridge client = process(2002);
        Session session = new Session();
        client.setListener(session);
        client.sendHandshake();
        assertTrue(ServiceHost.drainUntil(() -> client.remote != null)); // bound, but its registration failed
        // Hosts a live service again; the waiting handshake can only arrive once the bridge binds
        // to it.
        ServiceHost.bind(app);
        long end = System.currentTimeMillis() + 20000;
        // drainUntil returns false after 10 seconds, so this loop lets the wait run up to 20
        // seconds in total.
        while (session.granted.get() == null && System.currentTimeMillis() < end) { // the bridge waits to bind anew
            ServiceHost.drainUntil(() -> session.granted.get() != null);
        }
        assertEquals(Boolean.TRUE, session.granted.get());
    }

    /** A component whose checksum is the sum of what was added (the Clock a bridge checks). */
    static final class Tally implements Clock {
        long sum;

        void add(Long n) {
            sum += n;
        }

        @Override
        public void reset() {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public long getTimestamp() {
            return sum;
        }
    }

    @Test
    public void bridgeReplaysAnotherProcesssActionAndGivesTheChecksumToCompare() throws Exception {
        ExperimentRegistry registry = core.clientConfig.getScheduler();
        Tally tally = new Tally();
        // Maps the action name "add" to Tally.add; build registers the bridge in the registry
        // under the tracked class's name.
        ComponentBridge bridge = new BridgeBuilder(tally).register("add", Tally.class.getDeclaredMethod("add", Long.class))
                .build(registry);
        assertSame(bridge, registry.getBridge(Tally.class.getName()));
        // Replays add(5) on the tally and returns its checksum, 5.
        assertEquals(5L, bridge.computeValue("add", new Object[] {5L}));
        // An unregistered name invokes nothing: the checksum stays 5 and is still returned.
        assertEquals(5L, bridge.computeValue("unknown", new Object[0]));
        assertSame(tally, bridge.getChecksumTally());
    }
}
