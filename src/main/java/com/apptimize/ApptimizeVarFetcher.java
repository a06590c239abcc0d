/*
 * Supplies an ApptimizeVar by running a VarFetchTask through TaskRunner.runAndWait and returning
 * whatever the task stored in the shared reference, which is null if it stored nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarFetcher extends ValueSupplier<ApptimizeVar> {
    final ApptimizeVar apptimizeVar;

    ApptimizeVarFetcher(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar get() {
        final AtomicReference<ApptimizeVar> returnedVar = new AtomicReference<ApptimizeVar>();
        TaskRunner.runAndWait(new VarFetchTask(this, returnedVar));
        return returnedVar.get();
    }
}
