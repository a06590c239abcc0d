/*
 * Listeners are InstrumentationCounter tasks, so each one is a Runnable.
 */
package com.apptimize;

/**
 * Something the app hands in that tells its listeners when to look at the pairing again.
 */
public interface Listenable {
    void addListener(InstrumentationCounter listener);
}
