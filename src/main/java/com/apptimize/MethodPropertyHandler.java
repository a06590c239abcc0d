/*
 * Turns a proxied method call into an EventData.METHOD event. args[0] is the event name and
 * args[1] an optional property map. methodSource is added under a fixed key before the event goes
 * to the dispatcher's handler.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MethodPropertyHandler extends BaseMethodHandler {

	final String methodSource;
	final EventDispatcher eventDispatcher;
	private static final String[] strings = new String[]{
			decrypt(""),
			decrypt(""),
	};

	MethodPropertyHandler(final EventDispatcher eventDispatcher, final String methodSource) {
		this.eventDispatcher = eventDispatcher;
		this.methodSource = methodSource;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void invoke(final Method method, Object proxy, Object[] args) {
		String eventName = (String) args[0];
		Map<String, Object> properties = (Map<String, Object>) args[1];

		// A null map is replaced with an empty one so the key check below can run.
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		// The caller's map is copied before the put, so the map passed in is never changed.
		if (!properties.containsKey(strings[1])) {
			properties = new HashMap<String, Object>(properties);
			properties.put(strings[0], methodSource);
		}

		eventDispatcher.handler.handle(eventName, EventData.METHOD, properties);
	}

	// XOR-decodes a string with a five-value key
	private static String decrypt(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The XOR value cycles through five entries, chosen by i % 5.
			switch (i % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 98;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
