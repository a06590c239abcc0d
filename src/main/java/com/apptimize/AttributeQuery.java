/*
 * A predicate tested on one attribute map entry at a time.
 */
package com.apptimize;

import java.util.Map;

/** Picks entries of the attribute map. */
interface AttributeQuery {
    boolean matches(Map.Entry<String, Object> entry);
}
