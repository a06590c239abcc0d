/*
 * Contract for a tracked view in the node tree beyond plain Node: it can be re-resolved from a
 * source node at an index, frozen, given per-property method overrides, and fire triggers in two
 * passes.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A tracked view: it resolves its changes from its parent's state and keeps them applied.
 */
interface ViewNode extends Node {
    void rebuild();

    void setSource(Node source, Integer index);

    void freeze();

    void updateChildren();

    void addOverride(ViewProperty property, Method implementation);

    void firePrimaryTriggers();

    void fireSecondaryTriggers();
}
