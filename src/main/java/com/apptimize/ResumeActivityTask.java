/*
 * Runs the dispatcher's pending work for the activity that the owning ActivityPostTask expects.
 */
package com.apptimize;

class ResumeActivityTask extends InstrumentationCounter {
    final ActivityPostTask owner;

    ResumeActivityTask(final ActivityPostTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Dispatcher.runPending(this.owner.dispatcher, this.owner.expectedActivity);
    }
}
