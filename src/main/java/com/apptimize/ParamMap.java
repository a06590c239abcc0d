/*
 * Holds its own shallow copy of a name-to-binding-mode map, so later changes to the source map
 * don't reach it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The parameters that a ParameterBuilder collected: each name with its binding mode. */
final class ParamMap extends HashMap<String, BindingMode> {
    ParamMap(Map<String, BindingMode> entries) {
        super(entries);
    }
}
