/*
 * Keeps the latest list of requested visual changes behind synchronized methods.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The visual changes that the experiments last asked for, before they are checked and applied.
 */
class ChangeList {
    private List<ViewChange> items = new ArrayList<ViewChange>();

    synchronized List<ViewChange> getItems() {
        // Both the getter and the setter copy the list, so no caller shares the stored ArrayList
        // and one caller's edits cannot reach another.
        return new ArrayList<ViewChange>(items);
    }

    synchronized void setItems(List<ViewChange> items) {
        this.items = new ArrayList<ViewChange>(items);
    }
}
