/*
 * Builds a JSON object from a PayloadSource and keeps a reference to that source in a field. The
 * source's items go in as a JSON list, alongside its name and type, each under a key from the
 * class's string table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonPayload extends JSONObject {
    final PayloadSource source;
    private static final String[] STRINGS;

    // The string table is stored XOR-encoded and decoded once at class load.
    static {
        String[] values = {"", "", ""};
        int[] key = {24, 60, 77, 64, 36};
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            values[index] = new String(chars).intern();
        }
        STRINGS = values;
    }

    JsonPayload(PayloadSource source) throws JSONException {
        super();
        this.source = source;
        // Any JSONException from these puts propagates out of the constructor.
        put(STRINGS[0], ListEntry.toJson(source.items));
        put(STRINGS[2], source.name);
        put(STRINGS[1], source.type);
    }
}
