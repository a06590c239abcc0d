/*
 * Only stores its Owner; the process call is made by whoever reads the owner field.
 */
package com.apptimize;

/**
 * Outer of SessionProcessTask: the task makes the controller's owner process its session.
 * Nothing in the library builds one.
 */
class SessionController {
    interface Owner {
        void process();
    }

    final Owner owner;

    SessionController(Owner owner) {
        this.owner = owner;
    }
}
