/*
 * Holds one log tag, taken from the class's simple name when the class loads.
 */
package com.apptimize;

/**
 * The tag that DefaultJson (the table of named log kinds) logs under.
 */
final class LogTags {
    static final String TAG = LogTags.class.getSimpleName();
}
