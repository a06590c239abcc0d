/*
 * Holds an ExperimentManager reference and completes as a callback whose success and failure
 * handlers do nothing.
 */
package com.apptimize;

class EmptyBlockCallback extends CompletionCallback
{
    final ExperimentManager experimentManager;

    EmptyBlockCallback(final ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }
    
    @Override
    public void onSuccess() {
    }
    
    @Override
    public void onFailure() {
    }
}
