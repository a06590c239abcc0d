/*
 * Holds a static flow flag and a factory for converters that pass values through unchanged.
 */
package com.apptimize;

final class Switches {
    // Flow flag read by the checksum and stream loops; stays false.
    static boolean countEnabled;

    // The converter of values that keep their form, such as Boolean.
    static <T> ValueConverter<T, T> forClass(Class<T> valueClass) {
        // A new IdentityConverter is built on every call; none is cached.
        return new IdentityConverter<T>(valueClass);
    }
}
