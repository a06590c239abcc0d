/*
 * Checked exception with a message, thrown when a change or view value cannot be converted;
 * ChangeRequest catches it and logs a warning.
 */
package com.apptimize;

/**
 * A value of a change or of a view that cannot be read or converted.
 */
class CheckedFailure extends Exception {
    CheckedFailure(String message) {
        super(message);
    }
}
