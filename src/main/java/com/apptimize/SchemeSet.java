/*
 * A HashSet filled with the four entries of a fixed array when it is built; equal entries collapse
 * into one.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The URI schemes that the image loader loads: the editor's, the two read from the device and the one it
 * skips. Their names are hidden strings.
 */
class SchemeSet extends HashSet<String> {
    private static final String[] schemes = {"", "", "", ""};

    SchemeSet() {
        for (String scheme : schemes) {
            add(scheme);
        }
    }
}
