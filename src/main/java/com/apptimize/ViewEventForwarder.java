/*
 * Adapts a ComponentTree to ViewBinder by passing both binding calls, with their arguments,
 * straight to the tree.
 */
package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ViewBinder {
  final ComponentTree tree;

  ViewEventForwarder(ComponentTree tree) {
    this.tree = tree;
  }

  @Override public void bindView(BindingContext bindings, View view) {
    tree.bindView(bindings, view);
  }

  @Override public void bind(BindingContext bindings) {
    tree.bind(bindings);
  }
}
