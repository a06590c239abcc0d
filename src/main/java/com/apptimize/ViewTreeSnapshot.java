/*
 * Captures a view group's direct children, in child order, as a JSON array of five-number arrays:
 * left, top, right, bottom and the child's index.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * The layout of a view group's children: each child's bounds and index (none for a child that is gone).
 */
final class ViewTreeSnapshot {
    private ViewTreeSnapshot() {
    }

    static Object capture(ViewGroup group) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A GONE child still gets an entry, built by LayoutMetrics.empty with its index, so
            // positions in the array keep matching child indices.
            LayoutMetrics metrics = child.getVisibility() == View.GONE ? LayoutMetrics.empty(i)
                    : new LayoutMetrics(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), i);
            JSONArray bounds = new JSONArray();
            bounds.put(metrics.left).put(metrics.top).put(metrics.right).put(metrics.bottom).put(metrics.index);
            children.put(bounds);
        }
        return children;
    }
}
