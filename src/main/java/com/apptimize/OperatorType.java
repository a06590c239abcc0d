/*
 * Classifies operators by the shape of their argument, with UNSUPPORTED as one more kind.
 */
package com.apptimize;

/** How a condition's operator takes its value: one value, a list, a set, sub-conditions or an attribute name. */
public enum OperatorType {
    SINGLE, LIST, SET, COMBINATOR, ATTRIBUTE, UNSUPPORTED
}
