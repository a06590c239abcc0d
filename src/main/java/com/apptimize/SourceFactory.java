/*
 * Chooses where an image URI's bytes come from: the app's assets when the scheme matches
 * assetScheme, and otherwise a file opened at the URI's path.
 */
package com.apptimize;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Opens the stream of an image URI that is read from the device: from the app's assets for the asset
 * scheme, else from the file the URI's path names.
 */
class SourceFactory {
    // The asset scheme's name is one of the library's hidden strings.
    private static final String assetScheme = "";

    InputStream open(Context context, URI uri) throws IOException {
        // A URI with no scheme makes getScheme return null, which equals no string, so it is read
        // as a file.
        if (assetScheme.equals(uri.getScheme())) {
            String path = uri.getPath();
            // Asset paths are relative, so a leading slash is dropped; for example, /img/a.png
            // opens img/a.png.
            return context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        return new FileInputStream(uri.getPath());
    }
}
