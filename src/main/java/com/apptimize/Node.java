/*
 * Contract that both view nodes and window roots meet, so the tracked tree can be serialized,
 * refreshed and walked; collectNodes and refreshWith both take a set that the caller supplies.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A node of the tracked view tree: a view, or the root that a window's views hang from.
 */
interface Node {
    ViewState getState();

    List<Component> getChildDescriptors();

    JSONObject toJson();

    void refreshWith(boolean force, Set<Node> nodes);

    void update();

    void collectNodes(Set<Node> nodes);
}
