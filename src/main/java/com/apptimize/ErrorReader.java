package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ErrorReader extends ValueSupplier<RuntimeException> {

    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    ErrorReader(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException get() {
        AtomicReference<RuntimeException> result = new AtomicReference<>();
        TaskRunner.runAndWait(new ErrorFetchTask(this, result));
        return result.get();
    }
}
