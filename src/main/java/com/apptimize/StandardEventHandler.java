/*
 * Handles a reflected call whose leading arguments line up by position with the configured
 * attribute keys, optionally followed by a map argument. It reports the combined properties under
 * a fixed event name and source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class StandardEventHandler extends BaseMethodHandler {
    StandardEventHandler(final EventDispatcher dispatcher,
                         final String[] attributeKeys,
                         final String standardEventName,
                         final EventData source) {
        this.dispatcher = dispatcher;
        this.attrKeys = attributeKeys;
        this.standardEventName = standardEventName;
        this.source = source;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        final int flag = EventDispatcher.flag;

        final Map<String, Object> props = new HashMap<String, Object>();
        // The optional map sits at index attrKeys.length. For example, with two keys, args[2] is
        // merged first, so the positional values put afterwards override its entries that share a
        // key.
        if (args.length > attrKeys.length && args[attrKeys.length] != null) {
            props.putAll((Map<String, Object>) args[attrKeys.length]);
        }
        // Assumes args has at least attrKeys.length entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attrKeys.length; i++) {
            final Object value = args[i];
            // Null values and null key slots are skipped, so passing null leaves that attribute
            // out of the map.
            if (value != null && attrKeys[i] != null) {
                props.put(attrKeys[i], value);
            }
            if (flag != 0) {
                break;
            }
        }
        dispatcher.handler.handle(standardEventName, source, props);
    }

    final EventDispatcher dispatcher;
    final String[] attrKeys;
    final String standardEventName;
    final EventData source;
}
