/*
 * Copies the fetcher's apptimizeVar into the shared reference, so the caller can read it there
 * once this has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** ApptimizeVarFetcher's half on the library's thread: hands back the variable it was given. */
final class VarFetchTask extends InstrumentationCounter {
    final ApptimizeVarFetcher fetcher;
    final AtomicReference<ApptimizeVar> result;

    VarFetchTask(ApptimizeVarFetcher fetcher, AtomicReference<ApptimizeVar> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(fetcher.apptimizeVar);
    }
}
