/*
 * Holds byte arrays keyed by URI in a HashMap, and every access is synchronized on the cache so
 * several threads can share it. Nothing is evicted automatically: entries stay until remove or
 * clear.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The encoded bytes of the images of the running request, kept until the request is done.
 */
class MemoryCache {
    final ImageLoader loader;
    private final Map<URI, byte[]> data = new HashMap<URI, byte[]>();

    MemoryCache(ImageLoader loader) {
        this.loader = loader;
    }

    synchronized void put(URI uri, byte[] bytes) {
        data.put(uri, bytes);
    }

    synchronized byte[] get(URI uri) {
        // Returns null when nothing was put for this URI.
        return data.get(uri);
    }

    synchronized void remove(URI uri) {
        data.remove(uri);
    }

    synchronized void clear() {
        data.clear();
    }
}
