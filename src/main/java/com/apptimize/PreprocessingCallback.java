/*
 * Runs a completion through a chain of preprocessors. The head preprocessor loads deferred work
 * for the metadata, and the tail plus the final callback are wrapped so the chain continues until
 * the completion callback is reached.
 */
package com.apptimize;

final class PreprocessingCallback extends CompletionCallback
{
    final PreprocessorHolder preprocessors;
    final CompletionCallback completionCallback;
    final MetaData metaData;

    PreprocessingCallback(final PreprocessorHolder preprocessors, final CompletionCallback completionCallback, final MetaData metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }
    
    /**
     * When preprocessors are present, the head's loadDeferred receives the metadata and a callback
     * that Sdk.wrapCallback builds from the remaining preprocessors (tail) and the final callback.
     */
    @Override
    public void onSuccess() {
        if (this.preprocessors == null) {
            this.completionCallback.onSuccess();
            if (!PreprocessingFlags.enabled) {
                return;
            }
        }
        ((EventSink)this.preprocessors.head()).loadDeferred(this.metaData, Sdk.wrapCallback(this.metaData, this.preprocessors.tail(), this.completionCallback));
    }
    
    /**
     * Failure skips every remaining preprocessor and goes straight to the final callback.
     */
    @Override
    public void onFailure() {
        this.completionCallback.onFailure();
    }
}
