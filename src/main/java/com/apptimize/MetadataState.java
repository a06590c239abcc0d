/*
 * A single shared instance holds one EnumSet of FetchState. Both the getter and the setter copy
 * the set, so callers never share the stored set, and the volatile field makes a replacement
 * visible to other threads without locking.
 */
package com.apptimize;

import java.util.EnumSet;

/** The process-wide state of the metadata fetch: the fetch side sets it, the manager reads it. */
final class MetadataState {
    private static final MetadataState INSTANCE = new MetadataState();

    private volatile EnumSet<FetchState> flags = EnumSet.noneOf(FetchState.class);

    static MetadataState get() {
        return INSTANCE;
    }

    EnumSet<FetchState> getFlags() {
        return EnumSet.copyOf(flags);
    }

    void setFlags(EnumSet<FetchState> flags) {
        this.flags = EnumSet.copyOf(flags);
    }
}
