package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(String fl) throws JSONException {
        return new JSONObject(fl);
    }
}
