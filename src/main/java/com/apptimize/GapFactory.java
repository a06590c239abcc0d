/*
 * Factory for a fresh, unfilled GapRequest; callers set the timestamps and session before build().
 */
package com.apptimize;

class GapFactory {
    static GapRequest create() {
        return new GapRequest();
    }
}
