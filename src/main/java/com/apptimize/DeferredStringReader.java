/*
 * Obtains a string through a ReturnStringTask run by TaskRunner, returning null unless the task
 * stores a value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DeferredStringReader extends ValueSupplier<String> {

    @Override
    public String get() {

        AtomicReference<String> result = new AtomicReference<>(null);

        TaskRunner.runAndWait(new ReturnStringTask(this, result));

        return result.get();
    }
}
