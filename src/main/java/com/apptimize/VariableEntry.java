/*
 * The JSON object itself is the entry; a null value is stored as JSONObject.NULL because
 * org.json's put with null removes the key instead of keeping it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One declared variable as LiveLink reports it: name, type and current value. The keys are hidden strings.
 */
class VariableEntry extends JSONObject {
    private static final String[] KEYS = {"", "", ""};
    final LiveLink sdk;

    VariableEntry(LiveLink sdk, ApptimizeVar variable, String typeName, Object value) throws JSONException {
        this.sdk = sdk;
        put(KEYS[0], variable.name());
        put(KEYS[1], typeName);
        put(KEYS[2], value == null ? NULL : value);
    }
}
