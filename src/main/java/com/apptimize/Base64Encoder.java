/*
 * Static helpers that turn bytes into single-line Base64 text and back; decode reports malformed
 * input as an IOException instead of an unchecked exception.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

final class Base64Encoder {
    private Base64Encoder() {
    }

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String encoded) throws IOException {
        try {
            return Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
