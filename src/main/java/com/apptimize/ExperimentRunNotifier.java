/*
 * Tells one experiment-run listener the variant's experiment name, its variant name and whether
 * this is the first run.
 */
package com.apptimize;

class ExperimentRunNotifier extends InstrumentationCounter {

    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listenerCopy;
    final ActionItem variant;
    final boolean firstRun;

    ExperimentRunNotifier(ExperimentManager manager,
                                 Apptimize.OnExperimentRunListener listener,
                                 ActionItem variant,
                                 boolean firstRun) {
        this.manager = manager;
        this.listenerCopy = listener;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // Unlike the sibling notifiers, this calls the listener directly, without the manager and
        // without locking.
        listenerCopy.onExperimentRun(variant.getExperimentName(), variant.getVariantName(), firstRun);
    }

}
