/*
 * Single-method hook; implementers write out whatever they hold pending when flush() is called.
 */
package com.apptimize;

/** What ExecuteCallbackTask flushes (EventUploader). */
interface FlushScheduler {
    void flush();
}
