/*
 * Chosen once per FetchTask and handed unchanged to every ConfigFetchCallback of that batch.
 */
package com.apptimize;

/**
 * What one failed fetch of a batch does: the batch goes on, or the whole batch fails.
 */
enum FailurePolicy {
    CONTINUE, ABORT
}
