/*
 * Compares two maps with equals; two nulls count as equal, and one null as unequal.
 */
package com.apptimize;

import java.util.Map;

class MapUtils {
    static boolean areEqual(Map<?, ?> a, Map<?, ?> b) {
        return a == null ? b == null : a.equals(b);
    }
}
