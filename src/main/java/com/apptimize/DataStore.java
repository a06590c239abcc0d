/*
 * Implemented per environment; openSession returns TransactionOps, and getEventQueue returns
 * WriteOps.
 */
package com.apptimize;

/** The local store of one Environment: transactions over the events table and the key/value table. */
interface DataStore {
    void rebuild();

    TransactionOps openSession();

    WriteOps getEventQueue();
}
