/*
 * Subclasses supply acquire and release, either of which may throw IOException; TAG holds the
 * class's simple name for logging.
 */
package com.apptimize;

import java.io.IOException;

/**
 * The lock that SettingsStore holds around each read or edit of its preferences, so that the app's processes take
 * turns.
 */
abstract class LockFile {
    static final String TAG = LockFile.class.getSimpleName();

    abstract void acquire() throws IOException;

    abstract void release() throws IOException;
}
