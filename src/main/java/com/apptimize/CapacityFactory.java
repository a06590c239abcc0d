/*
 * Returns a new CapacityRequest builder whose count stays 0 until setCount is called.
 */
package com.apptimize;

class CapacityFactory {
    static CapacityRequest create() {
        return new CapacityRequest();
    }
}
