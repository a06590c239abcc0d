/*
 * Null action or trigger lists become fresh empty ones, so both fields are never null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * One visual change: the path to the view it changes, the property and its new value (in a change's
 * form), and the actions and triggers that go with it.
 */
class ViewChange {
    final List<Component> path;
    final String property;
    final Object value;
    final List<Action> actions;
    final List<Trigger> triggers;

    ViewChange(List<Component> path, String property, Object value, List<Action> actions, List<Trigger> triggers) {
        this.path = path;
        this.property = property;
        this.value = value;
        this.actions = actions == null ? new ArrayList<Action>() : actions;
        this.triggers = triggers == null ? new ArrayList<Trigger>() : triggers;
    }

    ViewChange withPath(List<Component> rest) {
        // The copy shares the same action and trigger lists, so changes to them show in both.
        return new ViewChange(rest, property, value, actions, triggers);
    }
}
