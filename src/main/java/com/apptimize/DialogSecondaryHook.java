/*
 * On the hooked Dialog call, gives every registered ViewBinder a new BindingContext for the dialog
 * through bind and passes no view, unlike DialogHook, which also hands over the decor view.
 */
package com.apptimize;


import java.lang.reflect.Method;

/**
 * Hook engine listener on the Dialog method that dismisses it: its root is no longer tracked.
 */
class DialogSecondaryHook extends BaseMethodHandler {
    final PopupDialogHooks hooks;

    DialogSecondaryHook(PopupDialogHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        for (ViewBinder binder : hooks.listeners) {
            binder.bind(new BindingContext(instance));
        }
    }
}
