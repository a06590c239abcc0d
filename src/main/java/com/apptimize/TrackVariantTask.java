/*
 * Holds a variant id and, when run, posts a TrackVariantRunnable wrapping this task to TaskRunner.
 */
package com.apptimize;

final class TrackVariantTask
        extends
            InstrumentationCounter {
    final Long variantId;

    TrackVariantTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskRunner.post(new TrackVariantRunnable(this));
    }
}
