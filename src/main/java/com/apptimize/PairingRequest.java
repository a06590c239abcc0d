/*
 * Generates a new pairing code when registered and logs it through forced info logging.
 */
package com.apptimize;

import android.content.Context;

/**
 * Asks the developer to pair this device: makes a new pairing code and shows it in the log.
 */
class PairingRequest {
    final Context context;
    String code;

    PairingRequest(Context context) {
        this.context = context;
    }

    /**
     * The listenable argument is not used, and each call replaces the stored code with a new one.
     */
    void register(Listenable listenable) {
        code = DevicePairingManager.generatePairingCode(context);
        ApptimizeLogger.infoForced(DevicePairingManager.logTag, code);
    }
}
