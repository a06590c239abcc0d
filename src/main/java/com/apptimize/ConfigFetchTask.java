/*
 * Copies the experiment manager's test map into a shared AtomicReference, so that
 * ExperimentMapReader can read it from another thread once run has finished.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** ExperimentMapReader's half on the library's thread: every test of the metadata by id, or null before the start. */
final class ConfigFetchTask extends InstrumentationCounter {
    final ExperimentMapReader reader;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    ConfigFetchTask(ExperimentMapReader reader, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager manager = VariableValues.manager();
        // When there is no manager, result keeps whatever it held before, so a reader that started
        // with null still sees null.
        if (manager != null) {
            result.set(manager.getTestMap());
        }
    }
}
