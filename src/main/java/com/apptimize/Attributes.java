/*
 * A lookup interface: contains tells whether a key exists, and getValue reads it.
 */
package com.apptimize;

/** The attributes a condition may name. */
public interface Attributes {
    boolean contains(String key);

    Object getValue(String key);
}
