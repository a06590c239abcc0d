/*
 * Starts one fetch per URL on the owning ConfigStore, all at once, and joins their outcomes
 * through one ConfigFetchCallback per fetch. Those callbacks share one counter, the caller's
 * CompletionCallback and the failure policy. run() issues every fetch without waiting for any of
 * them.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches several configs at once, each URL with the tags it is stored under; the callback hears once all are done.
 */
class FetchTask extends InstrumentationCounter {
    final ConfigStore owner;
    final Map<String, Set<String>> requests;
    final CompletionCallback callback;
    final FailurePolicy failurePolicy;

    FetchTask(ConfigStore owner, Map<String, Set<String>> requests, CompletionCallback callback, FailurePolicy failurePolicy) {
        this.owner = owner;
        this.requests = requests;
        this.callback = callback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void run() {
        // With no URLs no ConfigFetchCallback would ever exist to complete the batch, so success
        // is posted through the owner's dispatcher instead of leaving the caller waiting.
        if (requests.isEmpty()) {
            owner.dispatcher.post(callback::onSuccess);
            return;
        }
        // One counter for the whole batch, starting at the number of URLs (three URLs give 3),
        // shared by every callback created below.
        AtomicInteger remaining = new AtomicInteger(requests.size());
        for (Map.Entry<String, Set<String>> request : requests.entrySet()) {
            owner.fetchConfig(request.getKey(), request.getValue(), new ConfigFetchCallback(this, remaining, callback, failurePolicy));
        }
    }
}
