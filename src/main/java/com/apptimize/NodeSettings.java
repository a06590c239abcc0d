/*
 * Parses format-3 settings from JSON: each element of the array under KEY becomes the criteria of
 * one SettingsNode, kept in array order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A format-3 setting of nodes, each with the values its condition depends on. */
public class NodeSettings extends SettingsModel {
    private static final String KEY = "";

    private final List<SettingsNode> nodes;

    public NodeSettings(long version, Long id, List<SettingsNode> nodes) {
        super(version, id);
        this.nodes = nodes;
    }

    static NodeSettings fromJson(long version, Long id, JSONObject json) {
        List<SettingsNode> nodes = new ArrayList<SettingsNode>();
        // optJSONArray gives null when the key is missing or its value is not an array, and that
        // case yields an empty node list rather than an error.
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // For an element that is not an array, optJSONArray(i) gives null, and that null
                // is passed to Criteria.fromJson as is.
                nodes.add(new SettingsNode(Criteria.fromJson(array.optJSONArray(i))));
            }
        }
        return new NodeSettings(version, id, nodes);
    }

    public Iterable<SettingsNode> getNodes() {
        return nodes;
    }
}
