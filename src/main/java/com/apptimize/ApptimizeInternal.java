/*
 * Holds one compile-time constant flag, so branches that test it are fixed at compile time.
 */
package com.apptimize;

final class ApptimizeInternal {
    /** True only in the library's own developer builds: then every message is logged, whatever its level. */
    static final boolean IS_DEVELOPER_BUILD = false;
}
