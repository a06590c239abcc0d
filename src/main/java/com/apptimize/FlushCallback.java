/*
 * Runs after the stored metadata's cached preprocessing completes; it carries every argument of
 * Sdk.applyChange from the point where the flush started, so the change is applied with that
 * earlier state.
 */
package com.apptimize;

import java.util.Set;

/** After the stored metadata's cached preprocessing: Sdk applies it again, then the callback completes. */
final class FlushCallback extends CompletionCallback {
    final Sdk sdk;
    final MetaMetaDataManager manager;
    final MetaData config;
    final PreviousResults previousResults;
    final MetaMetaDataVersion record;
    final Set<Long> ids;
    final boolean uniquesOnly;
    final ExperimentContext context;
    final CompletionCallback callback;

    FlushCallback(Sdk sdk, MetaMetaDataManager manager, MetaData config, PreviousResults previousResults,
            MetaMetaDataVersion record, Set<Long> ids, boolean uniquesOnly, ExperimentContext context,
            CompletionCallback callback) {
        this.sdk = sdk;
        this.manager = manager;
        this.config = config;
        this.previousResults = previousResults;
        this.record = record;
        this.ids = ids;
        this.uniquesOnly = uniquesOnly;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The change is applied before the wrapped callback hears of success, so the caller already
     * sees the applied state when notified.
     */
    @Override
    public void onSuccess() {
        sdk.applyChange(manager, config, previousResults, record, ids, uniquesOnly, context);
        callback.onSuccess();
    }

    /**
     * On failure nothing is applied; only the failure is passed on.
     */
    @Override
    public void onFailure() {
        callback.onFailure();
    }
}
