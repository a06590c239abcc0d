/*
 * Single callback, called with the URI of each scheduled image.
 */
package com.apptimize;

import java.net.URI;

/**
 * Told of each image that the loader expects from the editor's side.
 */
interface ImageListener {
    void onUriScheduled(URI uri);
}
