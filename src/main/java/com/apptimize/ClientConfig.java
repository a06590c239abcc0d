/*
 * Holds the executor, task factory, registry and event tracker a client runs with, plus a started
 * flag and listeners that run on stop. The constructor always ends with a non-null tracker and
 * passes it to the task factory's setSettings, so the factory and getTracker share one tracker.
 * start and stop must alternate: each flips the flag atomically and throws IllegalStateException
 * when the flag is already in the target state.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientConfig {
    public static int instanceCount = 0;

    private static final String[] lookupStrings;

    private TaskExecutor storage;
    private TaskFactory dispatcher;
    private ExperimentRegistry scheduler;
    private EventTracker tracker;

    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Copy-on-write list, so addListener may run while stop iterates without a
     * ConcurrentModificationException; stop walks the snapshot taken when its loop began.
     */
    private final List<InstrumentationCounter> listeners = new CopyOnWriteArrayList<InstrumentationCounter>();

    public ClientConfig(TaskExecutor storage, TaskFactory dispatcher, ExperimentRegistry scheduler) {
        // Passing null lets the four-argument constructor create a fresh EventTracker.
        this(storage, dispatcher, scheduler, null);
    }

    public ClientConfig(TaskExecutor storage, TaskFactory dispatcher,
                 ExperimentRegistry scheduler, EventTracker maybeTracker) {
        int count = instanceCount;
        this.storage = storage;
        this.dispatcher = dispatcher;
        this.scheduler = scheduler;

        // Make sure we initialize a tracker, but don't allocate a tracker unnecessarily.
        EventTracker tracker = maybeTracker;
        if (tracker == null)
            tracker = new EventTracker();

        this.tracker = tracker;
        // A null dispatcher makes this call throw NullPointerException during construction.
        this.dispatcher.setSettings(tracker);
        if (InstrumentationCounter.value != 0)
            instanceCount = count + 1;
    }

    public TaskExecutor getStorage() {
        return storage;
    }

    public TaskFactory getDispatcher() {
        return dispatcher;
    }

    public ExperimentRegistry getScheduler() {
        return scheduler;
    }

    public EventTracker getTracker() {
        return tracker;
    }

    public void start() {
        // compareAndSet makes the check and the flip one atomic step, so of two racing start calls
        // only one succeeds.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException(lookupStrings[1]);
        }
    }

    public boolean isStarted() {
        return started.get();
    }

    public void stop() {
        int count = instanceCount;
        if (!started.compareAndSet(true, false)) {
            throw new IllegalStateException(lookupStrings[0]);
        }

        // Callbacks
        for (InstrumentationCounter listener : listeners) {
            listener.run();
            if (count != 0)
                break;
        }
    }

    public void addListener(InstrumentationCounter listener) {
        listeners.add(listener);
    }

    // Decodes the XOR-obfuscated lookup strings.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cc = encoded[n].toCharArray();
            for (int l = 0; l < cc.length; l++) {
                int key;
                switch (l % 5) {
                    case 0: key = 13; break;
                    case 1: key = 50; break;
                    case 2: key = 61; break;
                    case 3: key = 40; break;
                    default: key = 7; break;
                }
                cc[l] = (char) (cc[l] ^ key);
            }
            decoded[n] = new String(cc).intern();
        }
        lookupStrings = decoded;
    }
}
