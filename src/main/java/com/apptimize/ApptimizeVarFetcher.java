package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarFetcher extends Config2 {
    final ApptimizeVar apptimizeVar;

    ApptimizeVarFetcher(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar fetchVar() {
        final AtomicReference<ApptimizeVar> returnedVar = new AtomicReference<ApptimizeVar>();
        TaskRunner.run(new VarFetchTask(this, returnedVar));
        return returnedVar.get();
    }
}
