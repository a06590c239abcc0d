/*
 * Interface for binding a BindingContext, either on its own or together with one Android View.
 */
package com.apptimize;

import android.view.View;

public interface ViewBinder {
    void bind(BindingContext bindings);

    void bindView(BindingContext bindings, View view);
}
