/*
 * Holds a numeric status code and a reason phrase, and parses both from a status line string.
 * parse accepts two prefixes from the string table: with one the code starts at index 9, with the
 * other at index 4. It reads exactly three characters as the code and takes whatever follows a
 * single space as the phrase. Malformed input raises ProtocolException, which Lombok's
 * SneakyThrows lets through without a throws clause.
 */
package com.apptimize;

import java.net.ProtocolException;
import lombok.SneakyThrows;

public final class StatusLine {
    public final int statusCode;
    public final String reasonPhrase;
    private static final String[] STRINGS;

    // The string table is stored XOR-encoded and decoded once at class load.
    static {
        String[] values = {"", "", "", "", "", "", ""};
        int[] key = {1, 87, 82, 15, 47};
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            values[index] = new String(chars).intern();
        }
        STRINGS = values;
    }

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    @SneakyThrows
    public static StatusLine parse(String statusLineString) {
        if (statusLineString == null) {
            return null;
        }
        int codeStart;
        if (statusLineString.startsWith(STRINGS[6])) {
            // The first prefix needs at least nine characters and a space at index 8.
            if (statusLineString.length() < 9 || statusLineString.charAt(8) != ' ') {
                throw new ProtocolException(STRINGS[3] + statusLineString);
            }

            codeStart = 9;
        } else if (statusLineString.startsWith(STRINGS[2])) {
            codeStart = 4;
        } else {
            throw new ProtocolException(STRINGS[5] + statusLineString);
        }
        // The code spans three characters, so with codeStart 9 the separator must sit at index 12.
        // A string that ends right after the code gets an empty phrase.
        int phrasePosition = codeStart + 3;
        if (statusLineString.length() < phrasePosition) {
            throw new ProtocolException(STRINGS[1] + statusLineString);
        }
        int code;
        try {
            code = Integer.parseInt(statusLineString.substring(codeStart, phrasePosition));
        } catch (NumberFormatException error) {
            throw new ProtocolException(STRINGS[0] + statusLineString);
        }
        String phrase = "";
        if (statusLineString.length() > phrasePosition) {
            if (statusLineString.charAt(phrasePosition) != 32) {
                throw new ProtocolException(STRINGS[4] + statusLineString);
            }

            // codeStart + 4 equals phrasePosition + 1, which skips the single separating space.
            phrase = statusLineString.substring(codeStart + 4);
        }

        return new StatusLine(code, phrase);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.statusCode);
        // A null phrase prints only the code. parse never produces null here, so an empty phrase
        // with code 200 prints "200 " with a trailing space.
        if (this.reasonPhrase != null) {
            result.append(' ').append(this.reasonPhrase);
        }

        return result.toString();
    }
}
