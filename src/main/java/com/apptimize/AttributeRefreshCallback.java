/*
 * A completion callback with two unequal outcomes: onSuccess does nothing, and onFailure writes a
 * warning under ExperimentManager's TAG whose whole message is the reason text.
 */
package com.apptimize;

/** Ends the re-evaluation that a change of attributes started; a failure is logged with the change's reason. */
class AttributeRefreshCallback extends CompletionCallback {
    final ExperimentManager manager;
    final String reason;

    AttributeRefreshCallback(ExperimentManager manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
        ApptimizeLogger.warning(ExperimentManager.TAG, reason);
    }
}
