/*
 * Forwards each hooked setter call to the property listener, together with the view instance it
 * was called on.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hook engine listener on a property's setter: tells the property listener which view's property the
 * app has just set.
 */
class PropertyMethodListener extends BaseMethodHandler {
    final PropertyListener listener;
    final ViewProperty property;
    final Method method;

    PropertyMethodListener(PropertyListener listener, ViewProperty property, Method method) {
        this.listener = listener;
        this.property = property;
        this.method = method;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        // Passes the method stored at construction rather than the one invoked, and ignores the
        // arguments, so the listener learns which property changed but not its new value.
        listener.onPropertySet(instance, property, this.method);
    }
}
