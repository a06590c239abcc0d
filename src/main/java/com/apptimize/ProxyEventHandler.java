/*
 * Method handler that reports each call as an event to the dispatcher's callback. The event name
 * is the first argument, so args must hold at least one element that is a String or null, and
 * every event carries an empty property map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;

class ProxyEventHandler extends BaseMethodHandler
{
    final EventDispatcher dispatcher;
    final EventData source;

    ProxyEventHandler(EventDispatcher dispatcher, EventData source)
    {
        this.dispatcher = dispatcher;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        dispatcher.callback.onEvent((String) args[0],source, new HashMap<String, Object>());
    }
}
