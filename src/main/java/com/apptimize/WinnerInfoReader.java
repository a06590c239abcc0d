/*
 * Obtains winner or instant-update info keyed by name through a WinnerFetchTask run by TaskRunner;
 * get returns null unless the task stores a map.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class WinnerInfoReader extends ValueSupplier<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {

    final ApptimizeOptions options;

    WinnerInfoReader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> get() {

        AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result = new AtomicReference<>(null);

        TaskRunner.runAndWait(new WinnerFetchTask(this, result));

        return result.get();
    }
}
