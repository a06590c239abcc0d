/*
 * Sends one round of requests through SendUrlsTask and blocks the caller until every request has
 * ended or the deadline has passed. beginRequest and endRequest keep the pending count under the
 * sync's monitor, and endRequest wakes the waiting caller. result holds the first outcome stored,
 * which run returns.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One round of metadata requests: sends a request for each URL and waits until all have answered or the time is up.
 */
class ConfigSync {
    static final String TAG = ConfigSync.class.getSimpleName();

    final ConfigStore store;
    final List<String> urls;
    final String urlsHash;
    final AtomicReference<RequestResult> result = new AtomicReference<RequestResult>(null);
    private int pending;

    ConfigSync(ConfigStore store, List<String> urls, String urlsHash) {
        this.store = store;
        this.urls = urls;
        this.urlsHash = urlsHash;
    }

    synchronized void beginRequest() {
        pending++;
    }

    synchronized void endRequest() {
        pending--;
        notifyAll();
    }

    RequestResult run(long timeoutMs) {
        new SendUrlsTask(this, urls, store, urlsHash).run();
        // The deadline starts after the sends return, so time spent sending does not count against
        // it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // Sets TIMEOUT only when no outcome is stored yet; an outcome already stored
                    // is kept.
                    result.compareAndSet(null, RequestResult.TIMEOUT);
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and ends the wait as a failure.
                    Thread.currentThread().interrupt();
                    result.compareAndSet(null, RequestResult.FAILURE);
                    break;
                }
            }
        }
        RequestResult outcome = result.get();
        // When no outcome was stored, for example because nothing was pending, FAILURE is
        // returned.
        return outcome == null ? RequestResult.FAILURE : outcome;
    }
}
