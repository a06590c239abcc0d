package com.apptimize;

/**
 * Stand-in for the run-time method-hooking engine that the library drives on a real device. No package
 * rewrites methods on this host, so this keeps only the engine's state: it runs (isStarted() answers true, and
 * a caller registers its hooks between that and stop()) and whether work is pending, and the listeners hooked
 * on methods, which a caller can fire as the engine would.
 */
final class SdkController {
    private static volatile boolean pendingWork;

    /** The engine always runs on this host. */
    static boolean isStarted() {
        return true;
    }

    /** Ends one registration, which a caller opens with isStarted(); the engine goes on running. */
    static void stop() {
        pendingWork = false;
    }

    static boolean hasPendingWork() {
        return pendingWork;
    }

    /** Runs a hooked method's own body (ReflectiveInvoker); with no rewriting on this host that is a plain call. */
    static Object invokeOriginal(Object thisObj, java.lang.reflect.Method method, Object result, Object[] args) {
        try {
            method.setAccessible(true);
            return method.invoke(thisObj, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The listeners hooked on methods, one per method: the engine calls it after each call of that method.
    private static final java.util.Map<java.lang.reflect.Method, BaseMethodHandler> listeners =
            new java.util.concurrent.ConcurrentHashMap<java.lang.reflect.Method, BaseMethodHandler>();

    static void addListenerIfAbsent(java.lang.reflect.Method method, BaseMethodHandler listener) {
        listeners.putIfAbsent(method, listener);
    }

    /** Fires the listener hooked on a method, as the engine does once the method has run; false if none. */
    static boolean fire(java.lang.reflect.Method method, Object thisObj, Object[] args, Object result) {
        BaseMethodHandler listener = listeners.get(method);
        if (listener == null) {
            return false;
        }
        listener.invokeWithResult(method, thisObj, args, result);
        return true;
    }
}
