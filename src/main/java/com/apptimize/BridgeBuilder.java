/*
 * Collects action-name to Method entries for one owner object and hands them to a new
 * ComponentBridge, which registers itself with the ExperimentRegistry as it is built.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds the bridge that carries an object's state changes to the app's other processes, by named methods. */
class BridgeBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    BridgeBuilder(Object owner) {
        this.owner = owner;
    }

    BridgeBuilder register(String name, Method method) {
        // Made accessible so that non-public methods can be invoked by reflection later; a
        // repeated name replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    ComponentBridge build(ExperimentRegistry registry) {
        return new ComponentBridge(owner, methods, registry);
    }
}
