/*
 * Walks from the group's class up through its superclasses, so a subclass of a listed class also
 * counts; names are compared with Class.getName.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * Whether a view group is one of the recycling groups whose children are indexed by their adapter
 * position. The groups' class names are hidden strings.
 */
final class ViewGroupChecks {
    private static final String[] classNames = {"", ""};

    private ViewGroupChecks() {
    }

    static boolean isSupported(ViewGroup group) {
        for (Class<?> c = group.getClass(); c != null; c = c.getSuperclass()) {
            for (String name : classNames) {
                if (name.equals(c.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
