package com.apptimize;

import org.json.JSONObject;

public abstract class ColorJsonAdapter<T> implements ValueConverter<JSONObject, T> {

    protected abstract T fromRgb(int red, int green, int blue);
    protected abstract int[] toComponents(T value);

    @Override
    public JSONObject serialize(T value) {
        final boolean enabled = Toggles.enabled;
        final int[] components = toComponents(value);
        final JSONObject jObject = new JSONObject();
        jObject.put("", components[0] / 255.0);
        jObject.put("", components[1] / 255.0);
        jObject.put("", components[2] / 255.0);
        jObject.put("", components[3] / 255.0);
        if (enabled) {
            Counter.count++;
        }
        return jObject;
    }

    @Override
    public T deserialize(JSONObject data) {
        final int red = (int) (data.getDouble("") * 255.0 + 0.01);
        final int green = (int) (data.getDouble("") * 255.0 + 0.01);
        final int blue = (int) (data.getDouble("") * 255.0 + 0.01);
        return fromRgb(red, green, blue);
    }

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }
}
