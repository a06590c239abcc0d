/*
 * Does nothing when there is no manager yet or the task carries no variant id; otherwise unboxes
 * the id and passes it to participate.
 */
package com.apptimize;

/** TrackVariantTask's half on the library's thread: the user takes part in the variant's test. */
final class TrackVariantRunnable extends InstrumentationCounter {
    final TrackVariantTask task;

    TrackVariantRunnable(TrackVariantTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ExperimentManager manager = VariableValues.manager();
        if (manager != null && task.variantId != null) {
            manager.participate(task.variantId.longValue());
        }
    }
}
