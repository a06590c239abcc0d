/*
 * A checked exception carrying only a message; callers must declare or catch it.
 */
package com.apptimize;

/** A metadata or state record that cannot be read. */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
