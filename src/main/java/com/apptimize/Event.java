/*
 * Copies its header fields from a BaseRequestBuilder once, at construction, and collects
 * kind-specific data through put, which returns the event so calls can be chained. toJson writes
 * the header under the constant keys and converts attributes and data with toJsonValue. The static
 * readers pull single fields back out of such stored JSON without building an Event.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the results log, as a BaseRequestBuilder builds it: its kind, sequence number, timestamp (unique:
 * RequestQueue keeps them strictly increasing, so it is the row id in the store), the user id ("version") and
 * attributes in force, and the data of its kind. Stored and uploaded as the JSON of toJson().
 */
class Event implements Serializable {
    /**
     * A fixed serial version, so serialized Events keep deserializing for as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 0L;
    static boolean flag;
    static boolean debugMode;
    static boolean strictFlow;

    // The stored record's own field names (the store's JSON format).
    static final String KIND = "kind";
    static final String SEQUENCE = "seq";
    static final String TIMESTAMP = "ts";
    static final String TIME = "time";
    static final String START_TIME = "start";
    static final String SESSION = "session";
    static final String VERSION = "version";
    static final String ATTRIBUTES = "attributes";
    static final String DATA = "data";

    final ConfigHost kind;
    final String version;
    final long sequence;
    final long timestamp;
    final long time;
    final long startTime;
    final long sessionId;
    final Map<String, Object> attributes;
    /**
     * A LinkedHashMap keeps data entries in the order in which put was called.
     */
    final Map<String, Object> data = new LinkedHashMap<String, Object>();

    Event(BaseRequestBuilder<?, ?> builder) {
        this.kind = builder.getHandle();
        this.version = builder.name;
        this.sequence = builder.delay;
        this.timestamp = builder.interval;
        this.time = builder.getMaxAge();
        this.startTime = builder.getTimeout();
        this.sessionId = builder.retries;
        this.attributes = builder.getExtras();
    }

    Event put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null kind, like the null attributes below, makes JSONObject.put remove the key, so the
        // stored JSON then has no entry for it.
        json.put(KIND, kind == null ? null : kind.name());
        json.put(SEQUENCE, sequence);
        json.put(TIMESTAMP, timestamp);
        json.put(TIME, time);
        json.put(START_TIME, startTime);
        json.put(SESSION, sessionId);
        json.put(VERSION, version);
        json.put(ATTRIBUTES, attributes == null ? null : toJsonValue(attributes));
        json.put(DATA, toJsonValue(data));
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        // Maps and collections are converted recursively, so a list of maps becomes a JSONArray of
        // JSONObjects whose keys have been turned into text.
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) {
                array.put(toJsonValue(o));
            }
            return array;
        }
        if (value instanceof QueuedMessage) {
            return ((QueuedMessage) value).toJson();
        }
        // Strings, numbers, booleans and null pass through, with null written as JSONObject.NULL;
        // any other object becomes its String.valueOf text, e.g. a Date becomes its toString form.
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value == null ? JSONObject.NULL : value;
        }
        return String.valueOf(value);
    }

    static long getId(JSONObject json) throws JSONException {
        // The id is the timestamp field itself; getLong throws JSONException when that field is
        // missing.
        return timestampOf(json);
    }

    static long sequenceNumberOf(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE);
    }

    static long timestampOf(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP);
    }

    static String versionOf(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for JSONObject.NULL, so either case reads as a
        // null version.
        return json.isNull(VERSION) ? null : json.getString(VERSION);
    }

    static Map<String, Object> attributesOf(JSONObject json) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        // optJSONObject gives null for an entry that is missing or is not an object, and that
        // leads to an empty map rather than an exception.
        JSONObject attributes = json.optJSONObject(ATTRIBUTES);
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = attributes.get(key);
                // Only one level is unwrapped: a JSONArray becomes a List of its raw elements,
                // while nested JSONObjects and JSONObject.NULL stay as org.json values.
                result.put(key, value instanceof JSONArray ? toList((JSONArray) value) : value);
            }
        }
        return result;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }
}
