/*
 * A component list that starts with the given root as its only element and keeps references to
 * that root and to its tree.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Component> {
    final ComponentTree componentTree;
    final Component rootComponent;

    RootComponentList(ComponentTree componentTree, Component rootComponent) {
        this.componentTree = componentTree;
        this.rootComponent = rootComponent;

        add(this.rootComponent);
    }
}
