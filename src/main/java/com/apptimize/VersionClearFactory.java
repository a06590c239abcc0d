/*
 * Returns a fresh VersionClearRequest on each call; nothing is shared.
 */
package com.apptimize;

class VersionClearFactory {
    static VersionClearRequest create() {
        return new VersionClearRequest();
    }
}
