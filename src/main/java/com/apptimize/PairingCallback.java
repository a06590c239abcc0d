/*
 * Runs three manager steps in a fixed order: refresh the pairing, finish it, then notify the
 * listener.
 */
package com.apptimize;

/**
 * Runs when the app's listenable fires: tries the pairing again and tells the live link the outcome.
 */
class PairingCallback extends InstrumentationCounter {
    final DevicePairingManager manager;

    /**
     * The second constructor argument is ignored.
     */
    PairingCallback(DevicePairingManager manager, Object unused) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.refreshPairing();
        manager.finishPairing();
        manager.notifyListener();
    }
}
