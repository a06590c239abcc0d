/*
 * Builds a JSONObject preloaded with seven integer entries whose keys come from a static table
 * decoded once at class load; the eighth table entry serves as the log message when a put fails.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultJson extends JSONObject {

    private final static String[] keys = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    DefaultJson() {
        // All puts share one try, so a JSONException skips the remaining puts and keeps the
        // entries already added.
        try {
            put(keys[4], 4);
            put(keys[6], 1);
            put(keys[0], 0);
            put(keys[3], 3);
            put(keys[7], 2);
            put(keys[2], 6);
            put(keys[1], 5);
        }
        catch (JSONException e) {
            ApptimizeLogger.warningForced(LogTags.TAG, keys[5], e);
        }
    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        // Index i takes its key from i % 5, so index 6 gives 6 % 5 = 1 and key 79; running the
        // pass twice restores the input, and intern() makes equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
