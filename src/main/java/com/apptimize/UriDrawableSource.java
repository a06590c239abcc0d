/*
 * applyStyle asks the style for the URI's drawable and keeps it, and createDrawable returns the
 * kept drawable while ignoring its argument, so it yields null until applyStyle has run.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * An image source that shows the image at a URI: the style hands it the drawable of that URI.
 */
class UriDrawableSource extends DrawableConverter {
    // The source's key is one of the library's hidden strings.
    static final String KEY = "";

    final URI uri;
    private Drawable drawable;

    UriDrawableSource(URI uri) {
        super(null);
        this.uri = uri;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public void applyStyle(Style style) {
        // Each call replaces the kept drawable with a fresh answer from the style.
        drawable = style.addUri(uri);
    }

    @Override
    public Drawable createDrawable(DrawableConverter context) {
        return drawable;
    }
}
