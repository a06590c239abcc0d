/*
 * Turns SdkListener callbacks into static ExperimentManager calls: results go to onResults with
 * the preview flag, and every state update, whatever its UpdateSource, leads to compareEnrollments
 * of the old and new state.
 */
package com.apptimize;

/** The manager's listener on Sdk: new results are taken up, a new state is compared with the old one. */
class ManagerSdkListener implements SdkListener {
    final ExperimentManager manager;

    ManagerSdkListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResults(boolean isPreview, PreviousResults previousResults) {
        ExperimentManager.onResults(manager, isPreview, previousResults);
    }

    @Override
    public void onUpdate(CachedState from, CachedState to, UpdateSource source) {
        ExperimentManager.compareEnrollments(manager, from, to);
    }
}
