/*
 * Every non-private method is synchronized on the instance, so adding, saving and clearing never
 * interleave. The first event of a burst schedules a delayed write, later events ride on that
 * write, and a zero-delay request replaces it. save cancels any waiting write, writes a copy of
 * the buffer in one transaction, and clears the buffer only after the transaction is committed.
 * After stop, no further writes are scheduled, but save can still be called directly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The events that RequestQueue built and the store does not hold yet. A PersistTask writes them out a moment after
 * the first of a burst comes in, or at once when an event asks for it (FlushMode.IMMEDIATE). Also the lock under
 * which EventUploader and RequestQueue read the store together with this buffer.
 */
class PendingCounter implements Persister {
    /**
     * Time in milliseconds between the first buffered event of a burst and its write.
     */
    static final long PERSIST_DELAY_MS = 1000L;

    private final DatabaseManager manager;
    private final ClientConfig config;
    private final ScheduledExecutorService scheduler;
    final List<Event> pending = new ArrayList<Event>();
    private ScheduledFuture<?> scheduled;
    private boolean stopped;

    PendingCounter(DatabaseManager manager, ClientConfig config, ScheduledExecutorService scheduler) {
        this.manager = manager;
        this.config = config;
        this.scheduler = scheduler;
    }

    synchronized void add(Event event) {
        pending.add(event);
        schedule(PERSIST_DELAY_MS);
    }

    synchronized int getCount() {
        return pending.size();
    }

    /** Before the store is read whole: the buffered events go in first. */
    synchronized void reset() {
        save();
    }

    synchronized void scheduleUpload() {
        schedule(0L);
    }

    synchronized void stop() {
        stopped = true;
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    synchronized void persistTo(WriteOps queue) {
        // A copy is passed, so later changes to pending don't reach the list the queue holds.
        queue.saveEvents(new ArrayList<Event>(pending));
    }

    synchronized void onPersisted() {
        pending.clear();
    }

    @Override
    public synchronized void save() {
        // Any waiting task is cancelled first, because this call writes now.
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
        // An empty buffer opens no transaction at all.
        if (pending.isEmpty()) {
            return;
        }
        WriteOps queue = manager.getStore().getEventQueue();
        boolean committed = false;
        try {
            persistTo(queue);
            queue.markSuccessful();
            committed = true;
        } finally {
            // finish runs even if saving throws. The buffer is cleared only after markSuccessful,
            // so events from a failed write stay buffered for the next attempt.
            queue.finish();
            if (committed) {
                onPersisted();
            }
        }
    }

    private void schedule(long delayMs) {
        // A non-zero delay never pushes back a write that is already waiting, so a steady stream
        // of events is still written about a second after its first event; a zero delay replaces
        // the waiting task unless stopped. Example: an add at t=0 schedules a write for t=1000 ms,
        // an add at t=500 changes nothing, and scheduleUpload at t=600 cancels that write and
        // schedules one for now.
        if (stopped || (scheduled != null && delayMs != 0L)) {
            return;
        }
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        scheduled = scheduler.schedule(new PersistTask(config, this), delayMs, TimeUnit.MILLISECONDS);
    }
}
