/*
 * When a popup is dismissed, calls bind on every registered ViewBinder with a context built from
 * the popup instance.
 */
package com.apptimize;


import java.lang.reflect.Method;

/**
 * Hook engine listener on the PopupWindow method that dismisses it: its root is no longer tracked.
 */
class PopupWindowHook extends BaseMethodHandler {
    final PopupDialogHooks hooks;

    PopupWindowHook(PopupDialogHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        for (ViewBinder binder : hooks.listeners) {
            binder.bind(new BindingContext(instance));
        }
    }
}
