/*
 * Reads a response body as a String by decoding the whole stream with a charset named in the
 * string table. The constructor tags the reader with a type from that table and sets the source
 * and identity hash fields, which are not declared in this class.
 */
package com.apptimize;

import java.io.InputStream;
import lombok.SneakyThrows;

class StringResponseReader extends ResponseReader<String> {
    final ConfigStore store;
    private static final String[] STRINGS;

    // The string table is stored XOR-encoded and decoded once at class load.
    static {
        String[] values = {"", ""};
        int[] key = {43, 26, 126, 111, 102};
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            values[index] = new String(chars).intern();
        }
        STRINGS = values;
    }

    public StringResponseReader(ConfigStore store, String source, String identityHash) {
        super(store, null);
        this.store = store;
        this.source = source;
        this.identityHash = identityHash;
        type = STRINGS[1];
    }

    @Override
    @SneakyThrows
    public String readString(InputStream input) {
        // Naming the charset as a string makes this constructor throw the checked
        // UnsupportedEncodingException, which SneakyThrows lets escape without a throws clause.
        return new String(CryptoUtils.readStream(input), STRINGS[0]);
    }
}
