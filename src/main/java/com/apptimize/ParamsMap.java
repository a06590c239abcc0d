/*
 * A HashMap filled at construction with two entries. Their keys and one of the values come from a
 * three-entry static table, and the other value is the builder's current text. The static
 * initializer fills that table in slot order 0, 1, 2 when the class is initialized, so the
 * constructor always finds it complete.
 */
package com.apptimize;

import java.util.HashMap;

final class ParamsMap extends HashMap<String, Object> {
	// Decodes the obfuscated string table.
	static {
		// Each pass of the labeled loop converts encoded into chars, XORs them in place, interns
		// the result and stores it in the slot at index.
		String[] table = new String[3];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int next = -1;
		decode:
		while (true) {
			// step is -1 on the first pass and after that takes the value the previous pass left
			// in next.
			int step = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			// an empty entry is ready at once (it used to XOR work[0] and crash)
			boolean ready = length != 1;
			while (true) {
				if (!ready) {
					char[] work = chars;
					int at = pos;
					while (true) {
						char ch = work[at];
						int key;
						// Keys repeat every five positions. Positions 3 and 4 share key 59, and
						// position 6 uses 6 % 5 = 1, so key 118.
						switch (pos % 5) {
							case 0: key = 12; break;
							case 1: key = 118; break;
							case 2: key = 75; break;
							case 3: key = 59; break;
							default: key = 59; break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (length != 0) {
							break;
						}
						work = chars;
						at = length;
					}
					ready = true;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					// The step sequence goes -1, 0, 1. It fills slots 0, 1 and 2 in turn, and
					// stringTable is assigned only on the last pass.
					switch (step) {
						case 0:
							target[index] = value;
							target = table;
							index = 2;
							encoded = "";
							next = 1;
							continue decode;
						case 1:
							target[index] = value;
							stringTable = table;
							break decode;
						default:
							target[index] = value;
							target = table;
							index = 1;
							encoded = "";
							next = 0;
							continue decode;
					}
				}
				ready = false;
			}
		}
	}
	
	ParamsMap(StringBuilder builder) {
		super();
		this.builder = builder;
		
		// Entry 2 becomes a key with entry 0 as its value, and entry 1 becomes a key for the
		// builder text.
		put(stringTable[2], stringTable[0]);
		// This captures the builder's text as it is now, so later appends to the stored builder do
		// not change this entry.
		put(stringTable[1], builder.toString());
	}
	
	final StringBuilder builder;
	private static final String[] stringTable;
}
