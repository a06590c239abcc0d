/*
 * Implements Parser by building a JSONObject from the body text; malformed text surfaces as
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(String body) throws JSONException {
        return new JSONObject(body);
    }
}
