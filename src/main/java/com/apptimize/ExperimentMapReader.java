/*
 * Obtains a map from long ids to string-keyed value maps through a ConfigFetchTask run by
 * TaskRunner; get returns null unless the task stores one.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class ExperimentMapReader extends ValueSupplier<Map<Long,Map<String,Object>>> {

    final ApptimizeOptions options;

    ExperimentMapReader(ApptimizeOptions options) {
        this.options = options;
    }

        @Override
    public Map<Long, Map<String, Object>> get() {

        AtomicReference<Map<Long, Map<String, Object>>> result = new AtomicReference<>(null);

        TaskRunner.runAndWait(new ConfigFetchTask(this, result));

        return result.get();
    }
}
