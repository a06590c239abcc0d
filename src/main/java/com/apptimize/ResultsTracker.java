/*
 * Accumulates event totals, event values and test participations, and replaces the result map and
 * item list wholesale on merge, all under this object's lock. A version counter rises with every
 * change, and markUploaded keeps the highest version an upload carried, so comparing the version
 * in getResults' snapshot with getUploadedVersion shows whether unsent changes exist. After
 * shutdown the data still changes but the version stops rising.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The results the manager gathers between two uploads: the event totals, the tests the user took part in, and the
 * results that the last metadata processing handed back. Every change raises the version; an upload marks the
 * version it carried, so the manager knows whether newer results wait.
 */
class ResultsTracker {
    private final Map<String, Double> eventCounts = new HashMap<>();
    private final Map<String, Double> eventValues = new HashMap<>();
    private final Set<Long> participations = new HashSet<>();
    private Map<Long, PreviousResult> results = new HashMap<>();
    private List<Object> items = new ArrayList<>();
    private long version = 0;
    /**
     * Only grows: with 5 stored, an upload that carried 3 leaves it at 5, so a late, older
     * acknowledgment cannot lower it.
     */
    private long uploadedVersion = 0;
    private boolean stopped = false;

    synchronized PreviousResults getResults() {
        // Copies are handed out, so later changes do not alter a snapshot that is being uploaded.
        return new PreviousResults(new HashMap<>(results), new ArrayList<>(items), version);
    }

    synchronized long getUploadedVersion() {
        return uploadedVersion;
    }

    synchronized void recordParticipation(long testId) {
        // A repeated test id leaves the set as it was and the version unchanged.
        if (participations.add(testId)) {
            changed();
        }
    }

    synchronized void addEvent(String name, double count) {
        Double total = eventCounts.get(name);
        // The first event of a name starts from 0.0; for example, adding 1 twice under the same
        // name yields 2.0.
        eventCounts.put(name, (total == null ? 0.0 : total) + count);
        changed();
    }

    synchronized void addValue(String name, double amount) {
        Double total = eventValues.get(name);
        eventValues.put(name, (total == null ? 0.0 : total) + amount);
        changed();
    }

    synchronized void merge(Map<Long, PreviousResult> resultMap, List<Object> resultItems) {
        // Replaced, not combined: results from earlier merges are dropped, and the arguments are
        // copied so the caller can reuse them.
        results = new HashMap<>(resultMap);
        items = new ArrayList<>(resultItems);
        changed();
    }

    synchronized void markUploaded(PreviousResults uploaded) {
        uploadedVersion = Math.max(uploadedVersion, uploaded.getTime());
    }

    synchronized void shutdown() {
        stopped = true;
    }

    private void changed() {
        // Once stopped, no new change raises the version, so no further upload looks due.
        if (!stopped) {
            version++;
        }
    }
}
