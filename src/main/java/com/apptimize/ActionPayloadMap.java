/*
 * Records one action call twice over: as final fields and as map entries. The constructor writes a
 * constant pair plus the provider, action, arguments and both checksums into the map, keyed by
 * entries of the static table that is filled before any instance exists.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ActionPayloadMap extends HashMap<String, Object> {
	final Object processMessenger;
	final String providerName;
	final String actionName;
	final Object[] args;
	final long msgChecksum;
	final long myChecksum;
	private static final String[] lookupStrings;

	ActionPayloadMap(Object processMessenger, String providerName, String actionName, Object[] args,
			long msgChecksum, long myChecksum) {
		int count = ExperimentRegistry.counter;
		this.processMessenger = processMessenger;
		this.providerName = providerName;
		this.actionName = actionName;
		this.args = args;
		this.msgChecksum = msgChecksum;
		this.myChecksum = myChecksum;

		put(lookupStrings[4], lookupStrings[5]);
		put(lookupStrings[6], providerName);
		put(lookupStrings[3], actionName);
		// Arguments are stored as their Arrays.toString text, so a null array becomes "null" and
		// map readers never see the array itself.
		put(lookupStrings[1], Arrays.toString(args));
		// The long checksums are boxed to Long values in the map.
		put(lookupStrings[2], msgChecksum);
		put(lookupStrings[0], myChecksum);
		if (InstrumentationCounter.value != 0)
			ExperimentRegistry.counter = count + 1;
	}

	// Decodes the XOR-obfuscated lookup strings.
	static {
		String[] encoded = {"", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		// Each character is XORed with one of five keys picked by its index modulo 5, and each
		// result is interned.
		for (int n = 0; n < encoded.length; n++) {
			char[] cc = encoded[n].toCharArray();
			for (int l = 0; l < cc.length; l++) {
				int key;
				switch (l % 5) {
					case 0: key = 126; break;
					case 1: key = 5; break;
					case 2: key = 125; break;
					case 3: key = 66; break;
					default: key = 41; break;
				}
				cc[l] = (char) (cc[l] ^ key);
			}
			decoded[n] = new String(cc).intern();
		}
		lookupStrings = decoded;
	}
}
