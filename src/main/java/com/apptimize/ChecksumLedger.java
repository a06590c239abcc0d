/*
 * Keeps two things under the object lock: a map from each id to the timestamp first recorded for
 * it, and the set of ids last applied. Each recording method returns whether it changed the
 * ledger. The getters return unmodifiable copies, so callers hold a snapshot.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ChecksumTracker's ledger: when each id was first seen (id to timestamp), and the set of ids last applied. Each record says whether it changed the ledger.
 */
class ChecksumLedger {
    private final Map<Long, Long> entries = new HashMap<Long, Long>();
    private final Set<Long> ids = new HashSet<Long>();

    synchronized boolean recordIds(Set<Long> newIds, long time) {
        // A null set is treated as empty. For example, after {1, 2}, passing null clears the set
        // and returns true, while passing {1, 2} again returns false. The time argument is not
        // stored.
        Set<Long> next = newIds == null ? Collections.<Long>emptySet() : newIds;
        if (next.equals(ids)) {
            return false;
        }
        ids.clear();
        ids.addAll(next);
        return true;
    }

    /** True the first time the id is seen (at the given timestamp, recorded now). */
    synchronized boolean record(long id, long timestamp, long now) {
        // A later timestamp for an id already known is ignored, and the first timestamp stays.
        if (entries.containsKey(id)) {
            return false;
        }
        entries.put(id, timestamp);
        return true;
    }

    synchronized boolean contains(long id) {
        return entries.containsKey(id);
    }

    synchronized Map<Long, Long> getEntries() {
        return Collections.unmodifiableMap(new HashMap<Long, Long>(entries));
    }

    synchronized Set<Long> getIds() {
        return Collections.unmodifiableSet(new HashSet<Long>(ids));
    }
}
