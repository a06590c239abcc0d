/*
 * Builds a component from a fragment's runtime class and page position, then attaches it to the
 * root item source along with the parent tree's modifications.
 */
package com.apptimize;

class FragmentNodeAttachTask extends InstrumentationCounter {
    private static final String methodName = new java.lang.String("".toCharArray()).intern();
    final ItemSource rootNode;
    final Object fragment;
    final FragmentPageHandler owner;
    final int pos;

    FragmentNodeAttachTask(final FragmentPageHandler owner, final Object fragment, final int pos, final ItemSource rootNode) {
        this.owner = owner;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // Only the fragment's class is used to build the component, not the fragment instance.
        final Component node = ComponentFactory.create(FragmentNodeAttachTask.methodName, fragment.getClass(), null, pos);
        rootNode.attach(node, owner.parent.modifications);
    }
}
