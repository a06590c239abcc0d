/*
 * Compares boxed numbers by value, whatever their box type.
 */
package com.apptimize;

import java.math.BigInteger;

final class NumberUtils {
    private NumberUtils() {
    }

    /**
     * Compares two numbers by value, whatever their boxed types: whole numbers as longs, others as
     * doubles (so 3, 3L and 3.0 are equal).
     */
    static boolean numbersEqual(Number a, Number b) {
        // Whole numbers are compared as longs, so that values doubles cannot tell apart stay
        // different: 9007199254740993L and 9007199254740992L both round to the same double but
        // differ as longs.
        if (isWhole(a) && isWhole(b)) {
            return a.longValue() == b.longValue();
        }
        // A mixed or fractional pair is compared as doubles, so 3 and 3.0 match, while NaN never
        // equals even itself.
        return a.doubleValue() == b.doubleValue();
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte
                || n instanceof BigInteger;
    }
}
