/*
 * Two-state switch passed along with each queued event.
 */
package com.apptimize;

/** Whether queuing an event also asks for the pending events to be written out now. */
enum FlushMode {
    NORMAL,
    IMMEDIATE
}
