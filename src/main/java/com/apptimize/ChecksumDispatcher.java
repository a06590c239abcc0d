/*
 * Loads the stored list of ids once per start on the background scheduler and delivers it as a
 * StateUpdate to the listeners registered under STATE_UPDATE. start and stop set a volatile flag
 * under the object lock, and a repeated start is ignored. A stop before the background load ends
 * suppresses the delivery, because dispatch checks the flag. The store session is always finished,
 * and JSON that does not parse is logged and dropped.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ChecksumTracker's dispatcher (not the views' Dispatcher): once started it loads the shared ids kept in the store
 * and hands them, as a STATE_UPDATE, to the listeners registered for it; stop() ends the deliveries.
 */
class ChecksumDispatcher {
    static final String TAG = ChecksumDispatcher.class.getSimpleName();
    static final String STATE_UPDATE = "stateUpdate";

    private final DatabaseManager manager;
    private final ClientConfig config;
    private final List<ChecksumListener> listeners = new CopyOnWriteArrayList<ChecksumListener>();
    private volatile boolean started;

    ChecksumDispatcher(Clock owner, DatabaseManager manager, ClientConfig config) {
        this.manager = manager;
        this.config = config;
    }

    void register(String key, ChecksumListener listener) {
        // Other keys are ignored, and the list allows duplicates, so a listener registered twice
        // gets each update twice.
        if (STATE_UPDATE.equals(key)) {
            listeners.add(listener);
        }
    }

    synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Scheduling.BACKGROUND.submit(new Runnable() {
            @Override
            public void run() {
                SafeRunner.run(TAG, new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        });
    }

    synchronized void stop() {
        started = false;
    }

    private void load() {
        config.getScheduler().clear();
        TransactionOps access = manager.getStore().openSession();
        String stored;
        try {
            // markSuccessful is reached only if the query does not throw, while finish runs either
            // way.
            stored = access.queryString(STATE_UPDATE);
            access.markSuccessful();
        } finally {
            access.finish();
        }
        // When no value is stored, no update is sent at all, not even an empty one.
        if (stored == null) {
            return;
        }
        Set<Long> ids = new HashSet<Long>();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                // Any entry that is not a number fails the whole array, so either all the ids are
                // delivered or none.
                ids.add(array.getLong(i));
            }
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stored, e);
            return;
        }
        dispatch(new StateUpdate(ids));
    }

    private void dispatch(StateUpdate update) {
        if (!started) {
            return;
        }
        // Listeners run on the background thread that did the load.
        for (ChecksumListener listener : new ArrayList<ChecksumListener>(listeners)) {
            listener.onUpdate(update);
        }
    }
}
