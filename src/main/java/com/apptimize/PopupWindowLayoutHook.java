/*
 * When a popup is laid out, hands its content view, together with a context for the popup, to
 * every registered binder.
 */
package com.apptimize;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * Hook engine listener on the PopupWindow method that lays out a shown popup: its content becomes a tracked root.
 */
class PopupWindowLayoutHook extends BaseMethodHandler {
    final PopupDialogHooks hooks;

    PopupWindowLayoutHook(PopupDialogHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        // The instance is cast to PopupWindow, so this hook must only be installed on PopupWindow
        // methods.
        View content = ((PopupWindow) instance).getContentView();
        // A popup that has no content view yet is skipped, and no binder is called.
        if (content != null) {
            for (ViewBinder binder : hooks.listeners) {
                binder.bindView(new BindingContext(instance), content);
            }
        }
    }
}
