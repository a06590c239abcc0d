/*
 * Operators that a targeting condition can use, each found again from its name.
 */
package com.apptimize;

/** The operator of a targeting condition. */
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, IS_TRUE,
    IN, NOT_IN, INTERSECTS, AND, OR, NOT, IS_UNKNOWN, IS_KNOWN, IS_NULL, IS_NOT_NULL, EXISTS, NOT_EXISTS,
    IS_OPERATOR, IS_NOT_OPERATOR, INVALID;

    /** The operator that Condition writes under this name, INVALID for any other name. */
    public static Operator fromString(String name) {
        // Scans every constant on each call.
        for (Operator operator : values()) {
            // The match is on the exact, case-sensitive enum name. INVALID is skipped here and
            // only returned by the fallback, so null, "equals" or any unknown name also gives
            // INVALID.
            if (operator != INVALID && operator.toString().equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }
}
