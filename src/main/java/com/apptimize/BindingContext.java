/*
 * Holds the owner object that keys a bound root in ComponentTree's root map.
 */
package com.apptimize;

/**
 * The window owner (dialog, popup) whose views appear or go.
 */
class BindingContext {
    final Object owner;

    BindingContext(Object owner) {
        this.owner = owner;
    }
}
