/*
 * Write target with one method, implemented by PendingCounter.
 */
package com.apptimize;

/** What PersistTask writes out. */
interface Persister {
    void save();
}
