/*
 * Applies the tree's current modifications to each item source the tree returns, reading the
 * control flag once before the loop starts.
 */
package com.apptimize;

import java.util.Iterator;

class ListNotifyTask extends InstrumentationCounter {
    final ApplyListTask owner;

    ListNotifyTask(final ApplyListTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The flag is read once, so its value is fixed for the whole loop even if the shared field
        // changes during the run.
        final int flag = ComponentTree.controlFlag;
        for (final Iterator iterator = this.owner.tree.getSources().iterator(); iterator.hasNext();) {
            final ItemSource section = (ItemSource) iterator.next();
            section.apply(this.owner.tree.modifications);
            // With the control flag set, only the first source is handled.
            if (flag != 0) {
                break;
            }
        }
    }
}
