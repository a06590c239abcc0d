/*
 * Lets one DeltaListener be registered to receive changes of a pending count.
 */
package com.apptimize;

/** Something that reports changes of a pending count to one listener. */
interface DeltaSource {
    void setListener(DeltaListener listener);
}
