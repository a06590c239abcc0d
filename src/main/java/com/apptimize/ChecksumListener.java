/*
 * Forwards each update it receives straight to the tracker's applyState, on the caller's thread.
 */
package com.apptimize;

/** Hands a STATE_UPDATE of ChecksumDispatcher to its ChecksumTracker. */
class ChecksumListener {
    final ChecksumTracker tracker;

    ChecksumListener(ChecksumTracker tracker) {
        this.tracker = tracker;
    }

    void onUpdate(StateUpdate update) {
        tracker.applyState(update);
    }
}
