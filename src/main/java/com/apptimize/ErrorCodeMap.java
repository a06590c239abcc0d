/*
 * A one-entry HashMap that stores the given error code under a fixed key decoded once during class
 * initialization; the code is also kept in a field, so it stays readable even if the map's entry
 * is later changed.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A map holding a single error code entry.
 */
final class ErrorCodeMap extends HashMap<String, Object>
{
    final String errorCode;
    private static final String errorCodeKey;

    static
    {
        errorCodeKey=decode("");
    }

    ErrorCodeMap(String errorCode)
    {
        this.errorCode = errorCode;
        put(errorCodeKey, this.errorCode);
    }

    // The key is stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded)
    {
        // Each character is XORed with the mask picked by its position modulo 5, then the result
        // is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 86; break;
                case 1: mask = 69; break;
                case 2: mask = 36; break;
                case 3: mask = 5; break;
                default: mask = 78; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
