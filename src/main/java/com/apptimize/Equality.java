/*
 * Converts between org.json trees and HashMap/ArrayList trees. Each convert overload handles one
 * level and calls toPlain or toJson on every value, and these recurse into nested objects and
 * arrays. JSONObject.NULL and Java null are swapped at each leaf, so a null survives the round
 * trip; e.g. {"a":[1,null,{"b":2}]} becomes a map whose key a holds the list [1, null, {b=2}].
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts JSON to plain maps and lists (which cross processes as Serializable values) and back. */
final class Equality {
    private Equality() {
    }

    /** Equality that treats two nulls as equal (a view's value against its override). */
    static boolean areEqual(Object a, Object b) {
        // Handles a null first argument without calling equals on it: areEqual(null, null) is true
        // and areEqual(null, "x") is false.
        return a == null ? b == null : a.equals(b);
    }

    static Map<Object, Object> convert(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, toPlain(json.get(key)));
        }
        return map;
    }

    static List<Object> convert(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(toPlain(json.get(i)));
        }
        return list;
    }

    static JSONObject convert(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into their String.valueOf form, so an Integer key 1 becomes "1"; if
            // two keys give the same text, only the later one is kept.
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    static JSONArray convert(List<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object item : list) {
            json.put(toJson(item));
        }
        return json;
    }

    static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            try {
                map.put(key, toPlain(json.get(key)));
            } catch (JSONException e) {
                // Rethrown as an unchecked exception, so this method, unlike the convert
                // overloads, declares no JSONException.
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return convert((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return convert((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            return convert((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return convert((List<?>) value);
        }
        // Null becomes JSONObject.NULL because JSONObject.put with a null value removes the key
        // instead of storing it.
        return value == null ? JSONObject.NULL : value;
    }
}
