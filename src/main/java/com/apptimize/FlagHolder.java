/*
 * Static helpers with no state of their own beyond the flag field; each takes a View and reads it
 * without changing it.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONObject;

/**
 * Helpers of the view capture: where a view's parent lies in the window, and a view's description.
 */
final class FlagHolder {
    // Flow flag read by the item sources; it stays false.
    static boolean flag;

    private FlagHolder() {
    }

    /** The offset to add to a view's left and top to place it in its window. */
    static Point getOffset(View view) {
        // A null parent or a non-View parent fails the instanceof test, so a root or detached view
        // gets no offset.
        if (!(view.getParent() instanceof View)) {
            return new Point(0, 0);
        }
        View parent = (View) view.getParent();
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        return new Point(location[0] - parent.getScrollX(), location[1] - parent.getScrollY());
    }

    /**
     * Returns JSONObject.NULL rather than null so a JSONObject.put of the result keeps the key
     * instead of dropping it.
     */
    static Object describe(View view) {
        CharSequence description = view.getContentDescription();
        return description == null ? JSONObject.NULL : description.toString();
    }
}
