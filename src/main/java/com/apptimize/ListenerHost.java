/*
 * The ObjectHandler is built with this host, and dispatchMessage is the static entry through which
 * the host resets the stored properties of one instance in the dispatcher's shared
 * storedProperties map.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Hooks an analytics object's method that starts it afresh: after each call the object has no stored
 * properties left (see NestedPropertyHandler, PropertyEventHandler).
 */
class ListenerHost {
    final EventDispatcher dispatcher;
    final BaseMethodHandler handler;

    ListenerHost(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.handler = new ObjectHandler(this);
    }

    /**
     * The instance's map is replaced by a new empty one rather than cleared, so anyone still
     * holding the old map keeps its contents.
     */
    private void clearProperties(Object instance) {
        dispatcher.storedProperties.put(instance, new HashMap<String, Object>());
    }

    static void dispatchMessage(ListenerHost host, Object instance) {
        host.clearProperties(instance);
    }
}
