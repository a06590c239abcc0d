/*
 * A JSONObject that is filled at construction with Integer.MAX_VALUE and with the ordinal of each
 * TextUtils.TruncateAt mode (START, MIDDLE, END and MARQUEE). Each value goes under a key from the
 * static keys table, which is built once at class load by passing literals through decode. If a
 * JSONException occurs while filling, it is logged through ApptimizeLogger with keys[1] as the
 * message rather than thrown. The object then keeps whatever entries were put before the failure.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class EllipsizeJsonObject extends JSONObject {
    private static final String[] keys;

    static {
         String[] decoded = new String[]{decode(""), decode(""),
         decode(""), decode(""), decode(""),
         decode("")};
        keys = new String[]{decoded[0], decoded[1], decoded[2], decoded[3], decoded[4], decoded[5]};

    }

    EllipsizeJsonObject() {
        try {
            put(keys[0], Integer.MAX_VALUE);
            put(keys[5], TextUtils.TruncateAt.START.ordinal());
            put(keys[2], TextUtils.TruncateAt.MIDDLE.ordinal());
            put(keys[4], TextUtils.TruncateAt.END.ordinal());
            put(keys[3], TextUtils.TruncateAt.MARQUEE.ordinal());
        }
        catch (JSONException e) {
            ApptimizeLogger.warningForced(TextViewSupport.TAG, keys[1], e);
        }
    }

    /** XORs each character with a five-value repeating key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
