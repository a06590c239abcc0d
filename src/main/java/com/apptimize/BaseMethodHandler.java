/*
 * Base for handlers called with a reflected method, its receiver and its arguments. Subclasses
 * override invoke, and invokeWithResult forwards to invoke without using the result.
 */
package com.apptimize;

import java.lang.reflect.Method;

public abstract class BaseMethodHandler {
    public static int eventCount = 0;

    /**
     * Throws unless a subclass overrides it, so a handler that overrides neither method fails on
     * its first call.
     */
    public void invoke(final Method method, final Object instance, final Object[] args) {
        throw new UnsupportedOperationException();
    }

    public void invokeWithResult(final Method method, final Object instance,
                                 final Object[] args, final Object result) {
        invoke(method, instance, args);
    }

    public static int enabledFlag = 0;
}
