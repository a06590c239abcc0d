/*
 * Two entry points share one path. load(uri, requestId) runs load(uri) on the executor and reports
 * only non-null bitmaps to the listener, while load(uri) runs directly on the caller's thread. Raw
 * bytes come from memoryCache first and are read from the SourceFactory stream only on a cache
 * miss. They are cached before decoding.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Reads images from the device (files, assets) and decodes them with BitmapFactory, either on the given
 * executor (reporting to the listener) or at once.
 */
class DiskLoader {
    private final DiskLoaderListener listener;
    private final Context context;
    private final ExecutorService executor;
    private final SourceFactory sourceFactory;
    private final MemoryCache memoryCache;

    DiskLoader(DiskLoaderListener listener, Context context, ExecutorService executor, SourceFactory sourceFactory, MemoryCache memoryCache) {
        this.listener = listener;
        // Keeps the application context rather than the context passed in, so a loader that
        // outlives an Activity does not hold on to that Activity.
        this.context = context.getApplicationContext();
        this.executor = executor;
        this.sourceFactory = sourceFactory;
        this.memoryCache = memoryCache;
    }

    void load(final URI uri, final int requestId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = load(uri);
                // A null bitmap means either that load(uri) already reported a failure or that the
                // bytes did not decode; neither case reaches onBitmapLoaded.
                if (bitmap != null) {
                    listener.onBitmapLoaded(uri, bitmap, requestId);
                }
            }
        });
    }

    Bitmap load(URI uri) {
        try {
            byte[] bytes = memoryCache.get(uri);
            if (bytes == null) {
                bytes = read(uri);
                memoryCache.put(uri, bytes);
            }
            // BitmapFactory returns null for bytes it cannot decode, e.g. the 0-length array of an
            // empty file, and that null is returned without any failure report.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            listener.onBitmapFailed(uri, e);
            return null;
        }
    }

    private byte[] read(URI uri) throws IOException {
        InputStream in = sourceFactory.open(context, uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
