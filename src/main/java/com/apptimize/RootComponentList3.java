/*
 * A component list seeded with its root component as the first element and paired with the tree it
 * belongs to.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList3 extends ArrayList<Component> {
    final Component rootComponent;
    final ComponentTree componentTree;
    RootComponentList3(ComponentTree componentTree, Component rootComponent) {
        this.componentTree = componentTree;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
