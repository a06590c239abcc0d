/*
 * Anchors one root view in the tracking tree: setView stores the view, derives its state from the
 * change set for this root's components and builds its ViewNode through the tree's factory.
 * Attaching a component or applying a change set recomputes that state and pushes it down through
 * update. Traversal, JSON export, refresh and rebuild all go to the root node, and do nothing, or
 * give an empty object, while no view is set.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A root of tracked views (an Activity's window, a dialog's, a fragment's view): its path steps, the
 * state the change set gives it, and the node of its root view.
 */
class RootSource implements Node, ItemSource {
    private final ComponentTree tree;
    private final List<Component> components;
    private ViewState state = ViewState.empty();
    private ViewNode node;
    View view;

    RootSource(ComponentTree tree, List<Component> components) {
        this.tree = tree;
        this.components = components;
    }

    void setView(View view, ChangeSet modifications) {
        this.view = view;
        state = modifications.stateFor(components);
        // A null view clears the node, which makes every method that goes to the node below do
        // nothing.
        node = view == null ? null : tree.factory.createNode(view, this, null);
    }

    ViewNode getNode() {
        return node;
    }

    void rebuild() {
        if (node != null) {
            node.rebuild();
        }
    }

    @Override
    public List<Component> getComponents() {
        return components;
    }

    @Override
    public void attach(Component component, ChangeSet modifications) {
        // The list from the constructor is changed in place, so its holder and getComponents see
        // the new component too.
        components.add(component);
        apply(modifications);
    }

    @Override
    public void apply(ChangeSet modifications) {
        // The state is recomputed over the whole list, not just the new component, then pushed
        // into the node.
        state = modifications.stateFor(components);
        update();
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Component> getChildDescriptors() {
        // A copy, so callers iterating it are not disturbed by a later attach.
        return new ArrayList<Component>(components);
    }

    @Override
    public JSONObject toJson() {
        return node == null ? new JSONObject() : node.toJson();
    }

    @Override
    public void refreshWith(boolean force, Set<Node> nodes) {
        if (node != null) {
            node.refreshWith(force, nodes);
        }
    }

    @Override
    public void update() {
        if (node != null) {
            node.update();
        }
    }

    @Override
    public void collectNodes(Set<Node> nodes) {
        // The root node is added before its descendants.
        if (node != null) {
            nodes.add(node);
            node.collectNodes(nodes);
        }
    }
}
