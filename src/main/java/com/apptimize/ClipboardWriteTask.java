/*
 * Runs the owner thread's writeClipboardRunnable when this task runs, on whatever thread runs it.
 */
package com.apptimize;

class ClipboardWriteTask extends InstrumentationCounter {
    final ClipboardThread owner;

    ClipboardWriteTask(final ClipboardThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.writeClipboardRunnable.run();
    }
}
