/*
 * On the hooked Dialog call, hands the decor view of the dialog's window, which is the top of its
 * view tree, to every registered ViewBinder, each time with a new BindingContext built from the
 * dialog.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

/**
 * Hook engine listener on the Dialog method that shows it: its window becomes a tracked root.
 */
class DialogHook extends BaseMethodHandler {
    final PopupDialogHooks hooks;

    DialogHook(PopupDialogHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        Dialog dialog = (Dialog) instance;
        // A dialog without a window has no decor view to bind, so in that case nothing is passed
        // on to the binders.
        if (dialog.getWindow() != null) {
            for (ViewBinder binder : hooks.listeners) {
                binder.bindView(new BindingContext(dialog), dialog.getWindow().getDecorView());
            }
        }
    }
}
