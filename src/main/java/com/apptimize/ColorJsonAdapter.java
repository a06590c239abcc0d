/*
 * Converts a colour value of type T to and from a JSONObject whose channels are stored as
 * fractions from 0 to 1. Subclasses supply the two hooks that split a T into four integer channels
 * and rebuild a T from them; deserialize scales the channels down and serialize scales them back
 * up. Any JSONException is rethrown as IllegalArgumentException, because the interface methods
 * declare no checked exceptions.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColorJsonAdapter<T> implements ValueConverter<JSONObject, T> {

    /**
     * Receives channels in red, green, blue, alpha order, each already scaled back to the 0–255
     * range by serialize.
     */
    protected abstract T fromRgb(int red, int green, int blue, int alpha);
    /**
     * Must return at least four entries in red, green, blue, alpha order; a shorter array makes
     * deserialize throw ArrayIndexOutOfBoundsException.
     */
    protected abstract int[] toComponents(T value);

    @Override
    public JSONObject deserialize(T value) {
        final boolean enabled = Toggles.enabled;
        final int[] components = toComponents(value);
        final JSONObject jObject = new JSONObject();
        try { // put and getDouble throw the checked JSONException, which the interface does not declare
        // Each channel is divided by 255.0, so 255 becomes 1.0 and 128 becomes about 0.50196.
        jObject.put("", components[0] / 255.0);
        jObject.put("", components[1] / 255.0);
        jObject.put("", components[2] / 255.0);
        jObject.put("", components[3] / 255.0);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        // The flag was read once at entry, so the counter follows the state seen at the start of
        // the call.
        if (enabled) {
            Counter.count++;
        }
        return jObject;
    }

    @Override
    public T serialize(JSONObject data) {
        try {
        // The 0.01 is added before truncation so that a fraction such as 128/255, which can come
        // back as 127.9999… after multiplying by 255, still yields 128 rather than 127.
        final int red = (int) (data.getDouble("") * 255.0 + 0.01);
        final int green = (int) (data.getDouble("") * 255.0 + 0.01);
        final int blue = (int) (data.getDouble("") * 255.0 + 0.01);
        // optDouble falls back to 1.0 when the value is absent, so a colour without alpha comes
        // out fully opaque (255).
        final int alpha = (int) (data.optDouble("", 1.0) * 255.0 + 0.01);
        return fromRgb(red, green, blue, alpha);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }
}
