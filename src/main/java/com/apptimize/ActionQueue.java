/*
 * Collects string or long ids in arrival order under the object's lock; drain copies and clears
 * them in one locked step, so no id is lost or taken twice.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The event ids that tracked views report (shown, used), in order, until they are taken.
 */
class ActionQueue {
    private final List<Object> items = new ArrayList<Object>();

    synchronized void writeString(String id) {
        items.add(id);
    }

    synchronized void writeLong(long id) {
        items.add(id);
    }

    synchronized List<Object> drain() {
        List<Object> out = new ArrayList<Object>(items);
        items.clear();
        return out;
    }
}
