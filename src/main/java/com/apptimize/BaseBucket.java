/*
 * Wraps one Flags entry as both a one-element flag list, through BuildFlags, and a Bucket whose
 * value is the flag's value. fromJson builds it from a JSON object and refuses a flag without a
 * key. getValues exposes the flag's own JSON fields as a read-only map, or an empty map if
 * conversion fails. Equality compares key and value, so buckets parsed from separate copies of the
 * same data match.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable's value, made from the metadata's value for it, and read back from a state another process sent. It is
 * also an action of one value, so that a record's action is found among the values a state holds.
 */
class BaseBucket extends BuildFlags implements Bucket {
    private final Flags flag;

    BaseBucket(Flags flag) {
        super(Collections.singletonList(flag));
        this.flag = flag;
    }

    public static BaseBucket fromJson(JSONObject json, ClientConfig context) throws JSONException {
        Flags flag = Flags.fromJson(json);
        // A flag without a key is rejected, and the exception carries the whole JSON text.
        if (flag.getKey() == null) {
            throw new JSONException(json.toString());
        }
        return new BaseBucket(flag);
    }

    /** The variable's name as the log shows it. */
    static String describe(String key) {
        return String.valueOf(key);
    }

    @Override
    public Object getValue() {
        return flag.getValue();
    }

    @Override
    public Map<String, Object> getValues() {
        try {
            return Collections.unmodifiableMap(Equality.jsonToMap(flag.toJson()));
        } catch (JSONException e) {
            return Collections.unmodifiableMap(new HashMap<String, Object>());
        }
    }

    // A state holds its own copies of the values: one equals another that sets the same variable to the same value.
    @Override
    public boolean equals(Object other) {
        return other instanceof BaseBucket && Equality.areEqual(flag.getKey(), ((BaseBucket) other).flag.getKey())
                && Equality.areEqual(flag.getValue(), ((BaseBucket) other).flag.getValue());
    }

    @Override
    public int hashCode() {
        // The hash uses the key only, which agrees with equals because equal buckets share a key;
        // a null key hashes like the string "null".
        return String.valueOf(flag.getKey()).hashCode();
    }
}
