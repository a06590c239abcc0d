/*
 * Reads the variable by name and writes it into the shared AtomicInteger; the caller's preset
 * default survives unless the value is a Number.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/** IntVariableReader's half on the library's thread: the variable's value, or the default when there is none. */
final class IntFetchTask extends InstrumentationCounter {
    final IntVariableReader reader;
    final AtomicInteger result;

    IntFetchTask(IntVariableReader reader, AtomicInteger result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        Object value = VariableValues.read(reader.varName);
        // A missing value or one of another type leaves the result as it was. intValue narrows:
        // 3.7 becomes 3, and a Long of 4294967301 becomes 5.
        if (value instanceof Number) {
            result.set(((Number) value).intValue());
        }
    }
}
