/*
 * Three roles for a root: its path steps above, attaching one step together with the change set,
 * and applying the change set to what it holds.
 */
package com.apptimize;

import java.util.List;

/**
 * A root of tracked views: the path steps above it, and how the change set reaches it.
 */
interface ItemSource {
    List<Component> getComponents();

    void attach(Component component, ChangeSet modifications);

    void apply(ChangeSet modifications);
}
