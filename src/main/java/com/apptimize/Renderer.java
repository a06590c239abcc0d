/*
 * Sink for an image source: it takes the source's JSON form and returns a drawable for the
 * drawable it is given.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * Where an image source hands its JSON form and its drawable.
 */
interface Renderer {
    void renderJson(JSONObject object);

    Drawable renderDrawable(Drawable drawable);
}
