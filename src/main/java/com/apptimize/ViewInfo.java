/*
 * Snapshots a view's id, visibility, alpha and enabled flag into JSON when the object is built.
 * Each value is stored under the key at the matching position in keys.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extra facts of a tracked view: id, visibility, alpha, whether it is enabled. Its keys are hidden
 * strings.
 */
class ViewInfo extends JSONObject {
    private static final String[] keys = {"", "", "", ""};

    ViewInfo(ViewTracker tracker, View view) {
        try {
            put(keys[0], view.getId());
            put(keys[1], view.getVisibility());
            put(keys[2], (double) view.getAlpha());
            put(keys[3], view.isEnabled());
        } catch (JSONException e) {
            ApptimizeLogger.warning(ViewTracker.TAG, String.valueOf(view), e);
        }
    }
}
