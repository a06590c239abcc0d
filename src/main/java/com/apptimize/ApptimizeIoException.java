/*
 * An IOException subtype that carries only a message, handed unchanged to IOException.
 */
package com.apptimize;

import java.io.IOException;

public class ApptimizeIoException extends IOException {
    public ApptimizeIoException(final String message) {
        super(message);
    }
}
