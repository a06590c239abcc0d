/*
 * Implementers are handed a ResponseHandler through setListener and use it to send.
 */
package com.apptimize;

/**
 * A part that talks to the dashboard through the live link: it gets the handle through which it sends.
 */
public interface ResponseListener {
    void setListener(ResponseHandler handler);
}
