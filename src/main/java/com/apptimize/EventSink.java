package com.apptimize;

/**
 * One of Sdk's preprocessors (the Preprocessor of PreprocessingCallback): it prepares what a new metadata
 * needs (images, ...) before the metadata is applied, and then completes the callback.
 */
interface EventSink {
    /** Prepares in the background; the callback completes when all is in. */
    void loadDeferred(MetaData metaData, CompletionCallback callback);

    /** Prepares at once, on the calling thread (the stream path). */
    void loadBitmaps(MetaData metaData, CompletionCallback callback);
}
