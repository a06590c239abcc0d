/*
 * Marker subtype only; it hands the message to CheckedFailure and adds nothing.
 */
package com.apptimize;

/**
 * A failure that is expected for some views and logged only in strict mode.
 */
class IgnorableFailure extends CheckedFailure {
    IgnorableFailure(String message) {
        super(message);
    }
}
