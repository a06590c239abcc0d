package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ViewBinder {
  final ComponentTree tree;

  ViewEventForwarder(ComponentTree tree) {
    this.tree = tree;
  }

  @Override public void bindView(PropertySpec property, View view) {
    tree.bindView(property, view);
  }

  @Override public void bind(PropertySpec property) {
    tree.bind(property);
  }
}
