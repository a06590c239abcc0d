/*
 * Reads the reader's variable through VariableValues.read and stores it in the shared reference
 * only when it is a String, so for any other value the reference keeps whatever it already held.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** StringVariableReader's half on the library's thread: the variable's value, or the default when there is none. */
final class StringFetchTask extends InstrumentationCounter {
    final StringVariableReader reader;
    final AtomicReference<String> result;

    StringFetchTask(StringVariableReader reader, AtomicReference<String> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        Object value = VariableValues.read(reader.varName);
        if (value instanceof String) {
            result.set((String) value);
        }
    }
}
