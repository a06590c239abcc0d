/*
 * Holds one global switch, which is false until something sets it.
 */
package com.apptimize;

class PreprocessingFlags {
    static boolean enabled;
}
