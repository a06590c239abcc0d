/*
 * Extends InstrumentationCounter and supplies run, which passes one fixed set of
 * ApptimizeMetadataStateFlags to the listeners in manager.metadataListeners, in their iteration
 * order.
 */
package com.apptimize;

import java.util.EnumSet;

/** Tells each metadata listener the new metadata state (run on the main thread). */
class MetadataStateNotifier extends InstrumentationCounter {
    final ExperimentManager manager;
    final EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags;

    MetadataStateNotifier(ExperimentManager manager, EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        this.manager = manager;
        this.flags = flags;
    }

    @Override
    public void run() {
        boolean flag = Event.flag;
        for (Apptimize.MetadataStateChangedListener listener : manager.metadataListeners) {
            listener.onMetadataStateChanged(flags);
            if (flag) break;
        }
    }
}
