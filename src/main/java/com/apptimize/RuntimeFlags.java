/*
 * Two process-wide mutable statics, unsynchronized, starting at false and 0.
 */
package com.apptimize;

class RuntimeFlags {
    static boolean flag;
    static int controlFlag;
}
