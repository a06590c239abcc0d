/*
 * Returns a fresh VersionSetRequest on each call; nothing is shared.
 */
package com.apptimize;

class VersionSetFactory {
    static VersionSetRequest create() {
        return new VersionSetRequest();
    }
}
