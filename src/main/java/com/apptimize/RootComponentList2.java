package com.apptimize;

import java.util.ArrayList;

/**
 * A list that starts out holding only the root component.
 */
class RootComponentList2 extends ArrayList<Component> {

	/** The tree that created this list. */
	final ComponentTree tree;
	/** The root component added on construction. */
	final Component rootComponent;
    
	RootComponentList2(ComponentTree container, Component root) {
        super();
        this.tree = container;
		this.rootComponent = root;
        this.add(root);
    }

}
