/*
 * Keys are stored as ordinal plus ":", so reordering or inserting constants changes every stored
 * key's prefix. With eight scopes, "0:" to "7:", no prefix is the start of another.
 */
package com.apptimize;

/** The scopes of the attribute map: each scope's keys are stored under the scope's prefix. */
enum KeyScope {
    DEFAULT, CUSTOM, USER, IMPORTED, PARTICIPATION, DATA_STORE, EXTERNAL, INTEGRATION;

    String getPrefix() {
        return ordinal() + ":";
    }

    /** The key without this scope's prefix, or null if the key is not in this scope. */
    String getUnqualifiedKey(String key) {
        String prefix = getPrefix();
        return key != null && key.startsWith(prefix) ? key.substring(prefix.length()) : null;
    }
}
