/*
 * All methods lock the instance: update prunes both maps to the state's tests and stamps new ones,
 * and markParticipated tracks the last phase for each test.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * When the user was enrolled in each test, and in which phase of each test the user last took part.
 */
class VariantStore {
    private final Map<Long, Long> enrollmentTimes = new HashMap<>();
    private final Map<Long, Integer> participationPhases = new HashMap<>();

    /** Stamps the tests the state newly enrolls and forgets those it no longer holds. */
    synchronized void update(CachedState state) {
        // A null state counts as enrolling nothing, which empties both maps.
        Set<Long> enrolled = state == null ? new HashSet<Long>() : state.getTestIds();
        long now = System.currentTimeMillis();
        enrollmentTimes.keySet().retainAll(enrolled);
        participationPhases.keySet().retainAll(enrolled);
        for (Long testId : enrolled) {
            // Tests already present keep their first stamp; only new ones get now.
            if (!enrollmentTimes.containsKey(testId)) {
                enrollmentTimes.put(testId, now);
            }
        }
    }

    /** Records that the user took part in the test's phase; true when that is the first time in this phase. */
    synchronized boolean markParticipated(long testId, int phase) {
        Integer previous = participationPhases.put(testId, phase);
        // For test 7, phase 1 gives true the first time and false the next time, and phase 2 then
        // gives true.
        return previous == null || previous.intValue() != phase;
    }

    synchronized Map<Long, Long> getEnrollmentTimes() {
        // Returns a copy, so callers cannot change the stored times.
        return new HashMap<>(enrollmentTimes);
    }

    synchronized Integer getParticipationPhase(long testId) {
        return participationPhases.get(testId);
    }
}
