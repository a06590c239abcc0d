/*
 * Handles a reflected call by merging the properties the dispatcher has stored for the receiver
 * with the map in the first argument. It resolves an event name from the merged map and passes
 * both, with the fixed source, to the dispatcher's handler.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertyEventHandler extends BaseMethodHandler {
    PropertyEventHandler(final EventDispatcher dispatcher,
                         final Map properties,
                         final EventData source) {
        this.dispatcher = dispatcher;
        this.properties = properties;
        this.source = source;
    }

    @Override
    public void invoke(final Method method,
                       final Object instance,
                       final Object[] args) {
        final int flag = EventDispatcher.flag;

        // Makes sure the shared properties map has an entry for this receiver. An existing entry
        // is left as it is.
        if (!properties.containsKey(instance)) {
            properties.put(instance, new HashMap<String,Object>());
        }

        // A fresh map is used so that neither the stored map nor the argument map is changed. The
        // argument map is added last, so its values win when a key appears in both.
        final Map<String, Object> props = new HashMap<String, Object>();
        props.putAll(dispatcher.storedProperties.get(instance));
        props.putAll((Map<String, Object>) args[0]);
        // The name is resolved after merging, so it can depend on both stored and per-call
        // properties.
        final String eventName = dispatcher.resolveEventName(instance, props);
        dispatcher.handler.handle(eventName, source, props);
        if (flag != 0)
            ++InstrumentationCounter.count;
    }

    final EventDispatcher dispatcher;
    final Map<Object,Object> properties;
    final EventData source;
}
