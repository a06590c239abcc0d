/*
 * Reads and trims the loader's two caches under the loader's own lock, so each access is
 * serialized with any other code holding that lock. The callback names do not match what they do:
 * none of them adds anything to a cache.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * The image loader's style: hands out the drawables that the loader has cached.
 */
class ImageStyle implements Style {
    final ImageLoader loader;

    ImageStyle(ImageLoader loader) {
        this.loader = loader;
    }

    /**
     * Forgets the drawable's URI; the drawable stays in drawablesByUri.
     */
    @Override
    public void onDrawableRemoved(Drawable drawable) {
        synchronized (loader) {
            loader.uriByDrawable.remove(drawable);
        }
    }

    /**
     * Only looks up the drawable's URI and adds nothing; a drawable not from the loader gives
     * null.
     */
    @Override
    public URI onDrawableAdded(Drawable drawable) {
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }

    /**
     * Only looks up a cached drawable and adds nothing; a URI not yet loaded gives null.
     */
    @Override
    public Drawable addUri(URI uri) {
        synchronized (loader) {
            return loader.drawablesByUri.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
