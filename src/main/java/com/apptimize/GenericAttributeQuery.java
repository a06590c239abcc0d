/*
 * A key matches when the PARTICIPATION scope cannot strip it: that scope's prefix is "4:", so
 * "4:x" is rejected while "2:x" or a null key is accepted.
 */
package com.apptimize;

import java.util.Map;

/** The query for the attributes that are reported with events: those of every scope but participation. */
class GenericAttributeQuery implements AttributeQuery {
    @Override
    public boolean matches(Map.Entry<String, Object> entry) {
        return KeyScope.PARTICIPATION.getUnqualifiedKey(entry.getKey()) == null;
    }
}
