/*
 * Passes a MetaData along a chain of preprocessors, one at a time. On success, the head loads its
 * bitmaps and is given a callback that Sdk.wrapStreamCallback builds over the tail. On failure,
 * the final callback is called directly.
 */
package com.apptimize;

/** PreprocessingCallback's twin for stored metadata: each preprocessor takes what it has cached. */
final class StreamCallback extends CompletionCallback {
    final PreprocessorHolder<EventSink> preprocessors;
    final CompletionCallback completionCallback;
    final MetaData metaData;

    StreamCallback(PreprocessorHolder<EventSink> preprocessors, CompletionCallback completionCallback, MetaData metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void onSuccess() {
        // With no preprocessors left, success goes straight to the final callback.
        if (preprocessors == null) {
            completionCallback.onSuccess();
            return;
        }
        preprocessors.head().loadBitmaps(metaData,
                Sdk.wrapStreamCallback(metaData, preprocessors.tail(), completionCallback));
    }

    @Override
    public void onFailure() {
        completionCallback.onFailure();
    }
}
