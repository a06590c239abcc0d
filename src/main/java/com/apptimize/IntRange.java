/*
 * Parses an inclusive pair of integers from a two-element JSON array and writes it back in the
 * same two-element form. Arrays of any other length are rejected, as are arrays whose first value
 * exceeds the second. Every failure inside parsing, including JSON type errors, leaves unchecked
 * through a rethrow helper. Error messages come from a string table built once at class load.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * Represents a single integer range. Example:
 * [0, 4]
 */
public class IntRange {
    private final int min;
    private final int max;

    private IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Example: [0, 4] gives min 0 and max 4, and [3, 3] is accepted as a one-value range. Both [5,
     * 1] and a three-element array throw a config exception.
     */
    public static IntRange fromJson(JSONArray jsonArray) {
        try {
            if (jsonArray.length() != 2) {
                throw new ConfigException(strings[1]);
            }
            int min = jsonArray.getInt(0);
            int max = jsonArray.getInt(1);

            if (min > max) {
                throw new ConfigException(strings[0] + min + strings[2] + max);
            }

            return new IntRange(min, max);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(min);
        jsonArray.put(max);
        return jsonArray;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable passes through without the compiler requiring
        // a declaration. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    /** Removes the XOR mask from each entry of the string table. */
    private static String[] decode(String... encoded) {
        String[] decoded = new String[encoded.length];
        // Each character is XORed with a mask chosen by its position modulo 5, so the mask
        // sequence repeats every five characters. Each result is interned.
        for (int entry = 0; entry < encoded.length; entry++) {
            char[] chars = encoded[entry].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[entry] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Built once during static initialization; fromJson uses entries 0 to 2 for its error
     * messages.
     */
    private static final String[] strings = decode("", "", "");

}
