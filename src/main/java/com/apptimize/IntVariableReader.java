/*
 * Reads an int variable by name through an IntFetchTask run by TaskRunner; the holder starts at
 * defaultValue, so that value comes back unless the task overwrites it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableReader extends ValueSupplier<Integer> {

    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariableReader(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        AtomicInteger result = new AtomicInteger(defaultValue);
        TaskRunner.runAndWait(new IntFetchTask(this,result));
        return result.get();
    }
}
