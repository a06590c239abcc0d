/*
 * Runnable that asks its component tree to rebuild itself when run.
 */
package com.apptimize;

class ControllerCallTask extends InstrumentationCounter {
    final ComponentTree tree;

    ControllerCallTask(final ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void run() {
        this.tree.rebuild();
    }

}
