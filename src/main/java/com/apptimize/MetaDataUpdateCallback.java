/*
 * Wraps a CompletionCallback so that a metadata update is applied only when no newer record with
 * the current tag is already stored. On success it stores the new record, passes the held data to
 * Sdk.processEvent with the filter state stamped with this sequence number, and then reports
 * success. When a newer record wins, and on any failure, it reports failure to the wrapped
 * callback instead.
 */
package com.apptimize;

import java.util.Set;

class MetaDataUpdateCallback extends CompletionCallback
{
    final Sdk sdk;

    final MetaMetaDataManager metaMetaDataManager;
    final int sequenceNumber;
    final CompletionCallback completionCallback;
    final MetaMetaDataVersion newMetaMetaData;
    final ExperimentConfig newMetaData;
    final PreviousResults previousResultsV3;
    final ExperimentContext filterState;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;

    MetaDataUpdateCallback(final Sdk sdk, final MetaMetaDataManager metaMetaDataManager,
                           final int sequenceNumber, final CompletionCallback completionCallback, final MetaMetaDataVersion newMetaMetaData,
                           final ExperimentConfig newMetaData, final PreviousResults previousResultsV3, final Set variantsForced, final boolean variantsForcedShowHotfixes,
                           final ExperimentContext filterState) {
        this.sdk = sdk;
        this.metaMetaDataManager = metaMetaDataManager;
        this.sequenceNumber = sequenceNumber;
        this.completionCallback = completionCallback;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
    }

    @Override
    public void onSuccess() {
        final MetaMetaDataVersion current = this.metaMetaDataManager.getRecord();
        // Example: a stored version of 7 with a matching tag against sequenceNumber 5 gives 7 > 5,
        // so the update is rejected. Equal versions, a null stored tag or a different tag let it
        // proceed.
        final boolean forwardCompat = current != null && current.getMetaData().getVersion() > this.sequenceNumber &&
            current.getTag() != null && CommonUtils.getTag().equals(current.getTag());

        if (forwardCompat) {
            this.completionCallback.onFailure();
        }
        else {
            // Success is reported only after the record has been stored and processEvent has run.
            this.metaMetaDataManager.update(this.newMetaMetaData);
            this.sdk.processEvent(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState.withSequenceNumber(this.sequenceNumber));
            this.completionCallback.onSuccess();
        }
    }

    @Override
    public void onFailure() {
        this.completionCallback.onFailure();
    }
}
