/*
 * Weakly held set: a tracked fragment drops out once nothing else references it, so tracking never
 * keeps one alive; both methods lock the tracker, since WeakHashMap is not thread-safe.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The fragments whose views the component tree has seen.
 */
class FragmentTracker {
    private final Set<Object> fragments = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    synchronized void track(Object fragment) {
        fragments.add(fragment);
    }

    synchronized boolean isTracked(Object fragment) {
        return fragments.contains(fragment);
    }
}
