/*
 * Two constants that tag the origin of a state update.
 */
package com.apptimize;

/** Where a new state comes from: processed here, or copied from another process. */
enum UpdateSource {
    LOCAL, CACHE
}
