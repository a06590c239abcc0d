/*
 * Implemented outside the image sources: addUri turns a URI into a drawable, onDrawableAdded maps
 * a drawable back to a URI, and onDrawableRemoved takes a drawable back.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * What an image source of a change asks of its surroundings: the drawable for an image URI, the URI of a
 * drawable, and the resources that drawables are made with.
 */
interface Style {
    void onDrawableRemoved(Drawable drawable);

    URI onDrawableAdded(Drawable drawable);

    Drawable addUri(URI uri);

    Resources getResources();
}
