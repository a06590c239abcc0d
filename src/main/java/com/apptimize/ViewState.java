/*
 * Holds the changes addressed by paths below a node, plus the node's own actions and triggers, and
 * passes state down the tree one path step at a time. resolve applies the changes that end at a
 * matching child to a request, and strips the first step from those that go deeper to form the
 * child's state. The version is copied unchanged into every derived state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes that apply below a node (paths relative to it), and the actions and triggers of the node
 * itself.
 */
class ViewState {
    private final List<ViewChange> changes;
    private final List<Action> actions;
    private final List<Trigger> triggers;
    private final Integer version;

    ViewState(List<ViewChange> changes, List<Action> actions, List<Trigger> triggers, Integer version) {
        this.changes = changes;
        this.actions = actions;
        this.triggers = triggers;
        this.version = version;
    }

    static ViewState empty() {
        return new ViewState(Collections.<ViewChange>emptyList(), Collections.<Action>emptyList(),
                Collections.<Trigger>emptyList(), null);
    }

    /**
     * The version is ignored here, so a state that holds only a version counts as empty.
     */
    boolean isEmpty() {
        return changes.isEmpty() && actions.isEmpty() && triggers.isEmpty();
    }

    List<Action> getActions() {
        return actions;
    }

    List<Trigger> getTriggers() {
        return triggers;
    }

    Integer getVersion() {
        return version;
    }

    /** The state of the child with the given path step: its own changes go to the request. */
    ViewState resolve(Component descriptor, ChangeRequest request) {
        List<ViewChange> below = new ArrayList<ViewChange>();
        List<Action> ownActions = new ArrayList<Action>();
        List<Trigger> ownTriggers = new ArrayList<Trigger>();
        for (ViewChange change : changes) {
            // Changes with an empty path, or whose first step does not match this child, are left
            // out of the child's state.
            if (change.path.isEmpty() || !change.path.get(0).matches(descriptor)) {
                continue;
            }
            // For example, path [a] resolved for child a applies its property now and gives its
            // actions and triggers to the child. Path [a, b] becomes [b] in the child's state.
            if (change.path.size() == 1) {
                request.apply(change.property, change.value);
                ownActions.addAll(change.actions);
                ownTriggers.addAll(change.triggers);
            } else {
                below.add(change.withPath(change.path.subList(1, change.path.size())));
            }
        }
        return new ViewState(below, ownActions, ownTriggers, version);
    }
}
