/*
 * Reads the tree's configured items, validates them, stores them in the tree's modifications and,
 * when asked to apply immediately, posts a ListNotifyTask that applies them to the tree's item
 * sources.
 */
package com.apptimize;

import java.util.List;

class ApplyListTask extends InstrumentationCounter {
    private static final String message = new java.lang.String("".toCharArray()).intern();
    final boolean applyImmediately;
    final ComponentTree tree;

    ApplyListTask(final ComponentTree tree, final boolean applyImmediately) {
        this.tree = tree;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        final List list = this.tree.config.getItems();

        // An invalid list is logged and dropped, so the stored modifications stay unchanged and no
        // notify task is posted.
        if (!this.tree.validator.validate(list)) {
            ApptimizeLogger.infoForced(ComponentTree.TAG, message);
            return;
        }

        this.tree.modifications.update(list);

        if (this.applyImmediately) {
            this.tree.scheduler.post(new ListNotifyTask(this));
        }
    }
}
