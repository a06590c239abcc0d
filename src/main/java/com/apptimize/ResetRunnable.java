/*
 * Unless the call guard's logMessage returns true, or no core instance exists, resets the settings
 * store with the core's own context.
 */
package com.apptimize;

/**
 * ResetTask's work on the public API thread: clears the library's preferences (SettingsStore.reset), unless the
 * guard is engaged or the library is not set up. Its messages are hidden strings (here "").
 */
final class ResetRunnable extends InstrumentationCounter {
    final ResetTask task;

    ResetRunnable(ResetTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (Apptimize.callGuard != null && Apptimize.callGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "")) {
            return;
        }
        ApptimizeCore core = Apptimize.instance;
        // Without an instance there is neither a settings store nor a context to reset, so only a
        // message is logged.
        if (core == null) {
            Apptimize.logMessage("");
            return;
        }
        core.settingsStore.reset(core.context);
    }
}
