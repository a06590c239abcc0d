/*
 * Holds an ImageLoader reference and completes as a callback whose success and failure handlers do
 * nothing.
 */
package com.apptimize;

class EmptyTaskCallback extends CompletionCallback
{
    final ImageLoader imageLoader;

    EmptyTaskCallback(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
    
    @Override
    public void onSuccess() {
    }
    
    @Override
    public void onFailure() {
    }
}
