package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class NestedPropertyHandler extends BaseMethodHandler {

    final Map properties;
    final EventDispatcher eventDispatcher;

    NestedPropertyHandler(final EventDispatcher eventDispatcher, final Map properties) {
        this.eventDispatcher = eventDispatcher;
        this.properties = properties;
    }

    /**
     * Stores a property for the proxy the method was invoked on.
     *
     * @param method The invoked method
     * @param proxy  The proxy the method was invoked on
     * @param args   Should be exactly 2 Strings: property key and property value
     */
    @Override
    public void invoke(final Method method, Object proxy, Object[] args) {
        if (!properties.containsKey(proxy)) {
            properties.put(proxy, new HashMap());
        }
        // properties are grouped by the proxy they were set on
        Map extraProperties = (Map) properties.get(proxy);
        extraProperties.put((String) args[0], (String) args[1]);
    }
}
