/*
 * Copies the experiment manager's map of instant updates and winners into a shared
 * AtomicReference, where the reader picks it up.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** WinnerInfoReader's half on the library's thread: the instant updates and winners, or null before the start. */
final class WinnerFetchTask extends InstrumentationCounter {
    final WinnerInfoReader reader;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result;

    WinnerFetchTask(WinnerInfoReader reader, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager manager = VariableValues.manager();
        // Without a manager the reference is left untouched, so a reference that started as null
        // still holds null.
        if (manager != null) {
            result.set(manager.getInstantUpdateOrWinnerInfo());
        }
    }
}
