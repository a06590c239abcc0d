/*
 * Two callbacks: results with a preview flag, and the old and new state with the change's source.
 */
package com.apptimize;

/** Told by Sdk, on a background thread, of new results and of each new state. */
interface SdkListener {
    void onResults(boolean isPreview, PreviousResults previousResults);

    void onUpdate(CachedState from, CachedState to, UpdateSource source);
}
