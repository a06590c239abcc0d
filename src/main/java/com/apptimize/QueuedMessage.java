/*
 * Identifies a test participation by test, cycle and phase.
 */
package com.apptimize;

import org.json.JSONArray;

/** Which test, in which cycle and phase, a participation message (and a batch's sort order) is about. */
class QueuedMessage {
    final long testId;
    final long cycle;
    final long phase;

    QueuedMessage(long testId, long cycle, long phase) {
        this.testId = testId;
        this.cycle = cycle;
        this.phase = phase;
    }

    long getSortKey() {
        // Sorting uses the test id alone, so entries that differ only in cycle or phase are equal
        // for sorting.
        return testId;
    }

    JSONArray toJson() {
        // Serialized as the three-element array [testId, cycle, phase], for example [12, 3, 1].
        return new JSONArray().put(testId).put(cycle).put(phase);
    }
}
