package com.apptimize;

import org.json.JSONObject;

final class JsonParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(String fl) {
        return new JSONObject(fl);
    }
}
