/*
 * Picks the variant method by the String that VariableValues.read returns for the test name,
 * looking it up as a public no-argument method on the test's class. It falls back to baseline()
 * when that value is not a String or when no such method exists. Any RuntimeException the chosen
 * code throws ends up in the shared AtomicReference, either directly or unwrapped from
 * InvocationTargetException; other throwables are dropped, and access errors are logged.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ErrorReader's half on the library's thread: runs the code block of the variant the user is in (baseline when
 * none) and keeps the RuntimeException it throws.
 */
final class ErrorFetchTask extends InstrumentationCounter {
    final ErrorReader reader;
    final AtomicReference<RuntimeException> result;

    ErrorFetchTask(ErrorReader reader, AtomicReference<RuntimeException> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            Object variant = VariableValues.read(reader.testName);
            Method block = null;
            if (variant instanceof String) {
                try {
                    block = reader.test.getClass().getMethod((String) variant);
                } catch (NoSuchMethodException missing) {
                    ApptimizeLogger.warning(ExperimentManager.TAG, String.valueOf(missing));
                }
            }
            if (block == null) {
                reader.test.baseline();
            } else {
                // Allows invoking a public method declared in a class that is not itself public,
                // which would otherwise fail with IllegalAccessException.
                block.setAccessible(true);
                block.invoke(reader.test);
            }
        } catch (InvocationTargetException thrown) {
            if (thrown.getCause() instanceof RuntimeException) {
                result.set((RuntimeException) thrown.getCause());
            }
        } catch (IllegalAccessException denied) {
            ApptimizeLogger.warning(ExperimentManager.TAG, String.valueOf(denied));
        } catch (RuntimeException thrown) {
            result.set(thrown);
        }
    }
}
