/*
 * Holds the set of ids as given: the set is stored without copying, and the same instance is
 * returned.
 */
package com.apptimize;

import java.util.Set;

/** The ids that the app's processes share in ChecksumTracker's ledger. */
class StateUpdate {
    private final Set<Long> ids;

    StateUpdate(Set<Long> ids) {
        this.ids = ids;
    }

    Set<Long> getIds() {
        return ids;
    }
}
