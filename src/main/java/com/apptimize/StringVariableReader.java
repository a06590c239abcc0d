/*
 * Reads a string variable by name through a StringFetchTask run by TaskRunner; the holder starts
 * at defaultValue, which comes back unless the task stores something else.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableReader extends ValueSupplier<String> {

    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariableReader(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String get() {
        AtomicReference<String> result = new AtomicReference<>(defaultValue);
        TaskRunner.runAndWait(new StringFetchTask(this,result));
        return result.get();
    }
}
