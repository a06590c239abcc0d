/*
 * Reacts to every hooked call the same way, by telling the shared property listener that the
 * called instance's children changed. The method and its arguments are not looked at.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hook engine listener on a view group's child add and remove methods.
 */
class ViewHookListener extends BaseMethodHandler {
    final ViewGroupHooks hooks;

    ViewHookListener(ViewGroupHooks hooks, Object unused) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        hooks.propertyListener.onChildrenChanged(instance);
    }
}
