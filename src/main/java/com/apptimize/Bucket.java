/*
 * Declares the two reads of a variable's value: the value itself and a map of its named fields.
 */
package com.apptimize;

import java.util.Map;

/** The value a state gives a variable: the value itself and its fields. */
interface Bucket {
    Object getValue();

    Map<String, Object> getValues();
}
