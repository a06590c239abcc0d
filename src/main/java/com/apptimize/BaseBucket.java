package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable's value, made from the metadata's value for it, and read back from a state another process sent. */
class BaseBucket implements Bucket {
    private final Flags flag;

    BaseBucket(Flags flag) {
        this.flag = flag;
    }

    static Bucket fromJson(JSONObject json, ClientConfig context) throws SdkException {
        Flags flag = Flags.fromJson(json);
        if (flag.getKey() == null) {
            throw new SdkException(json.toString());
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
}
