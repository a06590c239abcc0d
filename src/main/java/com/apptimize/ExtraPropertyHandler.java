package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ExtraPropertyHandler extends BaseMethodHandler {

	final String extraValueKey;
	final EventData source;
	final EventDispatcher eventDispatcher;

	ExtraPropertyHandler(EventDispatcher eventDispatcher, String extraValueKey, EventData source) {
		this.eventDispatcher = eventDispatcher;
		this.extraValueKey = extraValueKey;
		this.source = source;
	}

	/**
	 * Dispatches an event, with the extra value as a property if one is given.
	 *
	 * @param method The invoked method
	 * @param proxy  The proxy the method was invoked on
	 * @param args   method arguments. args[0] is the event name and args[1] is the extra value
	 */
	@Override
	public void invoke(final Method method, Object proxy, Object[] args) {
		String eventName = (String) args[0];

		Map<String, Object> properties = new HashMap<String, Object>();
		if (args[1] != null) {
			properties.put(extraValueKey, args[1]);
		}

		eventDispatcher.handler.handle(eventName, source, properties);
	}
}
