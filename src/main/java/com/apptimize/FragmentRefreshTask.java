/*
 * Registers a fragment with the tree's tracker, then either attaches a newly built fragment root
 * to the view or, if the fragment is filtered out, forgets it and attaches a null root to the
 * view.
 */
package com.apptimize;

import android.view.View;

class FragmentRefreshTask extends InstrumentationCounter {
    final Integer pageAdapterPosition;
    final ComponentTree tree;
    final Object fragment;
    final View root;

    FragmentRefreshTask(final ComponentTree tree, final Object fragment, final View root, final Integer pageAdapterPosition) {
        this.tree = tree;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.tree.fragmentTracker.track(this.fragment);
        final Boolean value = this.tree.fragmentStates.get(this.fragment);
        // With filtering off, the root is always attached; with filtering on, only a fragment
        // whose recorded state is true is attached, and a missing state counts as false.
        if (!this.tree.filterFragments || value != null && value) {
            ComponentTree.attachFragmentRoot(this.tree, ComponentTree.createFragmentRoot(this.tree, this.fragment, this.root, this.pageAdapterPosition), this.root);
            // With the control flag set, the fallback below runs as well.
            if (ComponentTree.controlFlag == 0) {
                return;
            }
        }
        ComponentTree.forgetFragment(this.tree, this.fragment, this.pageAdapterPosition);
        ComponentTree.attachFragmentRoot(this.tree, null, this.root);
    }
}
