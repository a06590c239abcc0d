/*
 * Sorted set that starts out holding the given identity's id.
 */
package com.apptimize;

import java.util.TreeSet;

class IdTreeSet extends TreeSet {
    final UserIdentity identity;
    IdTreeSet(UserIdentity identity) {
        this.identity = identity;
        add(identity.getId());
    }
}
