/*
 * Lists the kinds of value a view property can carry, beside one static counter.
 */
package com.apptimize;

/**
 * The kind of value a view property holds, as the editor is told it.
 */
enum BindingMode {
    INTEGER, BOOLEAN, STRING, COLOR, OBJECT;

    // Flow flag read by the property registry; it stays 0.
    static int depth;
}
