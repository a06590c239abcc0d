/*
 * No attach work runs on the caller's thread: it runs later as a FragmentNodeAttachTask on the
 * parent tree's scheduler, carrying the fragment, its page position and the root.
 */
package com.apptimize;

/**
 * Attaches the path step of a fragment shown in a page to the root that holds the page.
 */
class FragmentPageHandler {
    final ComponentTree parent;

    FragmentPageHandler(ComponentTree parent) {
        this.parent = parent;
    }

    void onPageFragment(Object fragment, int position, ItemSource root) {
        parent.scheduler.post(new FragmentNodeAttachTask(this, fragment, position, root));
    }
}
