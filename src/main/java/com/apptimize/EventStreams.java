/*
 * Plain shared holder; the volatile flag makes a write on one thread visible to reads on other
 * threads.
 */
package com.apptimize;

import java.io.Flushable;

/** Two output streams that FlushStreamsTask flushes, one at a time under each stream's own lock. */
class EventStreams {
    static final String TAG = EventStreams.class.getSimpleName();

    Flushable primaryStream;
    Flushable secondaryStream;
    volatile boolean flushScheduled;
}
