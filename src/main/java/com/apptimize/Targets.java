/*
 * Adds to ElementSource two JSON views of a node's targeting for a context, its primary and its
 * secondary targets; building either may throw JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/** A node with targeting that also reports which of its primary conditions match in a context. */
public interface Targets extends ElementSource {
    JSONArray primaryTargetsJson(ExperimentContext ctx) throws JSONException;

    JSONArray secondaryTargetsJson(ExperimentContext ctx) throws JSONException;
}
