/*
 * Builds a fresh ResponseEntryRequest whose three values start at zero.
 */
package com.apptimize;

class ResponseEntryFactory {
    static ResponseEntryRequest create() {
        return new ResponseEntryRequest();
    }
}
