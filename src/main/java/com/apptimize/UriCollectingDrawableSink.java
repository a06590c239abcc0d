/*
 * Records each URI passed to addUri in a list and answers every request with the same drawable,
 * built around a 1x1 ALPHA_8 bitmap. getUris returns a copy of the list, and clear empties it.
 * These two methods and addUri lock on the instance, so adds from several threads are not lost and
 * a copy already returned is not changed by later adds.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for collecting requested Uris, returning a placeholder drawable for each.
 * onDrawableAdded and onDrawableRemoved are not supported.
 */
class UriCollectingDrawableSink implements Style {
    private final ImageLoader imageLoader;
    private List<URI> uris;
    private Bitmap bitmap;
    private BitmapDrawable drawable;

    UriCollectingDrawableSink(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        this.uris = new ArrayList<URI>();
        this.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads imageLoader, so imageLoader must be assigned before this line runs.
        this.drawable = new BitmapDrawable(getResources(), bitmap);
    }

    public synchronized void clear() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }

    /* this should never be called */
    @Override
    public void onDrawableRemoved(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    /* this should never be called */
    @Override
    public URI onDrawableAdded(Drawable downloadedDrawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable addUri(URI uri) {
        // Duplicates are kept, so a URI requested twice appears twice in getUris.
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
