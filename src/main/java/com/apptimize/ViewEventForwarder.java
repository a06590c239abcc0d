package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ViewBinder {
  final ComponentTree tree;

  ViewEventForwarder(ComponentTree tree) {
    this.tree = tree;
  }

  @Override public void bindView(BindingContext property, View view) {
    tree.bindView(property, view);
  }

  @Override public void bind(BindingContext property) {
    tree.bind(property);
  }
}
