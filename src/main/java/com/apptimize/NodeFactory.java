/*
 * Chooses a node class for each view by its runtime type, registers the node with the component
 * tree, then has it build its own subtree. AdapterViews get an AdapterViewCollector, ViewGroups
 * that ViewGroupChecks supports get a ViewGroupCollector, and every other view gets a plain
 * ViewTracker. The factory also gives the nodes it makes the property registry, dispatcher and
 * action handler it was built with.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Makes the tracked node of each view (the kind that fits the view) and builds its subtree.
 */
class NodeFactory {
    // Flow flag read by the view nodes; it stays 0.
    static int flag;

    private final ViewPropertyRegistry registry;
    private final Dispatcher dispatcher;
    private final QueueSinkAdapter actionHandler;
    private final ComponentTree tree;

    NodeFactory(ViewPropertyRegistry registry, Dispatcher dispatcher, QueueSinkAdapter actionHandler, ComponentTree tree) {
        this.registry = registry;
        this.dispatcher = dispatcher;
        this.actionHandler = actionHandler;
        this.tree = tree;
    }

    ViewPropertyRegistry getPropertyRegistry() {
        return registry;
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    QueueSinkAdapter getActionHandler() {
        return actionHandler;
    }

    /**
     * Only a null view is rejected; every other view counts as trackable.
     */
    boolean isTrackable(View view) {
        return view != null;
    }

    ViewNode createNode(View view, Node parent, Integer index) {
        ViewNode node;
        // AdapterView is tested first, because it is also a ViewGroup and would otherwise be taken
        // by the ViewGroup branch.
        if (view instanceof AdapterView) {
            node = new AdapterViewCollector((AdapterView) view, parent, index, this);
        } else if (view instanceof ViewGroup && ViewGroupChecks.isSupported((ViewGroup) view)) {
            node = new ViewGroupCollector((ViewGroup) view, parent, index, this);
        } else {
            node = new ViewTracker(view, parent, index, this);
        }
        // Registration comes before rebuild, so the view already maps to its node while its
        // subtree is being built.
        tree.register(view, node);
        node.rebuild();
        return node;
    }
}
