/*
 * Holds the visual changes in force and a version that each update raises by one. stateFor filters
 * these changes for one root path. Both methods lock the set, so a state is always built from one
 * list and its matching version.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The visual changes in force, and the state they give each root.
 */
class ChangeSet {
    private List<ViewChange> changes = new ArrayList<ViewChange>();
    private int version;

    synchronized void update(List<ViewChange> items) {
        changes = new ArrayList<ViewChange>(items);
        version++;
    }

    /** The state of a root whose path is the given prefix: the changes below it, relative to it. */
    synchronized ViewState stateFor(List<Component> prefix) {
        List<ViewChange> below = new ArrayList<ViewChange>();
        for (ViewChange change : changes) {
            // A change must be strictly longer than the prefix, so a change on the root view
            // itself is not handed to that root.
            if (change.path.size() <= prefix.size()) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < prefix.size() && matches; i++) {
                // Steps are compared one by one with Component.matches, where a null index on
                // either side matches any position.
                matches = change.path.get(i).matches(prefix.get(i));
            }
            if (matches) {
                // Example: with prefix [A] and a change path of [A, B, C], the root gets a change
                // whose path is [B, C].
                below.add(change.withPath(change.path.subList(prefix.size(), change.path.size())));
            }
        }
        // Actions and triggers start empty; the version tells which update the state was built
        // from.
        return new ViewState(below, new ArrayList<Action>(), new ArrayList<Trigger>(), version);
    }
}
