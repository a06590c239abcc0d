/*
 * Snapshot of the results of one processing run: results per test, other items, and a time.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The results of a processing: per test the result, the results of tests no longer given, and a time. */
class PreviousResults {
    private final Map<Long, PreviousResult> resultMap;
    private final List<Object> items;
    private final long time;

    PreviousResults(Map<Long, PreviousResult> resultMap, List<Object> items, long time) {
        // Both collections are copied and wrapped as unmodifiable, so later edits by the caller
        // don't show and the getters cannot be used to change them; a null argument throws
        // NullPointerException.
        this.resultMap = Collections.unmodifiableMap(new HashMap<Long, PreviousResult>(resultMap));
        this.items = Collections.unmodifiableList(new ArrayList<Object>(items));
        this.time = time;
    }

    Map<Long, PreviousResult> getResultMap() {
        return resultMap;
    }

    List<Object> getItems() {
        return items;
    }

    long getTime() {
        return time;
    }
}
