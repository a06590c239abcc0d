/*
 * Supplies the binder of the service's messenger, fetched anew from that field on every get call.
 */
package com.apptimize;

import android.os.IBinder;

class BinderSupplier extends ValueSupplier<IBinder> {
    final ApptimizeService service;

    BinderSupplier(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
