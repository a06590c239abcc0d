/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

/**
 * A screenshot cannot be sent yet (the editor's link is not ready): it is tried again shortly.
 */
class ShotRetryException extends Exception {
    ShotRetryException(String message) {
        super(message);
    }
}
