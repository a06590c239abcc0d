/*
 * Represents one step of a path and matches steps by class name and an optional index; name and
 * tag take no part in matching. toJson writes a three-element array, and encode turns a whole path
 * into an array of those arrays.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/**
 * One step of the path from a window's root to a view: the view's (or fragment's) class, a name and its
 * position under its parent (null: any position).
 */
class Component {
    final String name;
    final Class<?> type;
    final Object tag;
    final Integer index;

    Component(String name, Class<?> type, Object tag, Integer index) {
        this.name = name;
        this.type = type;
        this.tag = tag;
        this.index = index;
    }

    /** Whether this step of a change's path names the given step of a view's path. */
    boolean matches(Component other) {
        // Classes are compared by name. A null index on either side matches any position, so index
        // 2 matches 2 or null but not 3.
        return type.getName().equals(other.type.getName())
                && (index == null || other.index == null || index.equals(other.index));
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        json.put(type.getName());
        json.put(name);
        // A null index is written as -1.
        json.put(index == null ? -1 : index);
        return json;
    }

    static JSONArray encode(List<Component> path) {
        JSONArray json = new JSONArray();
        for (Component component : path) {
            json.put(component.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        // A step with no index prints as, for example, TextView[null].
        return type.getSimpleName() + '[' + index + ']';
    }
}
