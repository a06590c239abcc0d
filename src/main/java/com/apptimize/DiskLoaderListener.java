/*
 * Passes successful loads, with their request id, to ImageLoader.onBitmapLoaded, and only logs
 * failures, with the URI's text, under the image loader's tag.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the bitmaps that the disk loader read back to the image loader.
 */
class DiskLoaderListener {
    final ImageLoader loader;

    DiskLoaderListener(ImageLoader loader) {
        this.loader = loader;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        loader.onBitmapLoaded(uri, bitmap, requestId);
    }

    void onBitmapFailed(URI uri, Throwable cause) {
        ApptimizeLogger.warningForced(ImageLoader.tag, String.valueOf(uri), cause);
    }
}
