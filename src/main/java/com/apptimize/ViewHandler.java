/*
 * Walks one level of a node tree for the tracker: each child of a visited container is handed back
 * to the tracker through the child's accept, so any deeper descent depends on what the tracker
 * does with each child.
 */
package com.apptimize;

/** The handler of a ViewTrackerDefault: sends each child of a node back to the tracker. */
class ViewHandler extends NodeVisitorBase {
    private final ViewTrackerDefault tracker;

    ViewHandler(ViewTrackerDefault tracker) {
        this.tracker = tracker;
    }

    @Override
    public void visitNode(ItemContainer container) {
        for (ItemContainer child : container.getChildren()) {
            child.accept(tracker);
        }
    }
}
