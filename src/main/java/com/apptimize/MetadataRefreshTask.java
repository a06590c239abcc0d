/*
 * Forwards the stored config, URL hash, ETag, force flag and completion callback to the manager's
 * submitRequest, on whatever thread runs this task.
 */
package com.apptimize;

class MetadataRefreshTask extends InstrumentationCounter {

    final ExperimentManager manager;
    final ExperimentConfig metaData;
    final String urlHash;
    final String etag;
    /**
     * Passed as given; its effect is decided by submitRequest.
     */
    final boolean force;
    final CompletionCallback completionCallback;

    MetadataRefreshTask(ExperimentManager manager, ExperimentConfig metaData, String urlHash, String etag, boolean force, CompletionCallback completionCallback) {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        manager.submitRequest(metaData, urlHash, etag, force, completionCallback);
    }
}
