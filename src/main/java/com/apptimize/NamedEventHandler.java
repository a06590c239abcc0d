/*
 * Handles a reflected call whose first argument is an event name and whose second is a property
 * map. It forwards both, together with the source given at construction, to the dispatcher's
 * handler.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class NamedEventHandler extends BaseMethodHandler {
    NamedEventHandler(final EventDispatcher dispatcher,
                      final EventData source) {
        this.dispatcher = dispatcher;
        this.source = source;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        // The casts assume args holds at least two entries, a String and then a Map. Other types
        // throw ClassCastException.
        final String name = (String)args[0];
        Map<String,Object> props = (Map<String,Object>)args[1];

        // A null map is replaced by an empty HashMap, so handle never receives null props.
        if (props == null) {
            props = new HashMap<String,Object>();
        }
        dispatcher.handler.handle(name, source, props);
    }

    final EventDispatcher dispatcher;
    final EventData source;
}
