package com.apptimize;

/**
 * Outer class of DefaultJson (the table of named log kinds); only its tag is used.
 */
final class LogTags {
    static final String TAG = LogTags.class.getSimpleName();
}
