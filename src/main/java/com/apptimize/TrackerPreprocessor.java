/*
 * Both load methods call onSuccess at once, on the caller's thread and without touching the
 * metadata, so anything waiting on this sink goes on immediately.
 */
package com.apptimize;

/** Sdk's preprocessor for the tracker: the tracker holds no resources that metadata must wait for. */
class TrackerPreprocessor implements EventSink {
    final Tracker tracker;

    TrackerPreprocessor(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void loadDeferred(MetaData metaData, CompletionCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void loadBitmaps(MetaData metaData, CompletionCallback callback) {
        callback.onSuccess();
    }
}
