/*
 * The context filter, the test-set filter and the next key visitor are attached through static
 * setters after construction. visitNode passes the container to the target only when next.peek()
 * answers true.
 */
package com.apptimize;

/** Hands the nodes that are taken (in scope and, with forced variants, forced) on to its visitor, if it has one. */
class ValueVisitor extends NodeVisitorBase {
    private final Visitor target;
    private ContextFilter context;
    private TestSetFilter testSet;
    private KeyVisitor next;

    ValueVisitor(Visitor target) {
        this.target = target;
    }

    static void setContext(ValueVisitor visitor, ContextFilter context) {
        visitor.context = context;
    }

    static void setTestSet(ValueVisitor visitor, TestSetFilter testSet) {
        visitor.testSet = testSet;
    }

    static void setNext(ValueVisitor visitor, KeyVisitor next) {
        visitor.next = next;
    }

    @Override
    public void visitNode(ItemContainer container) {
        // When a target exists, next must be set before this runs, because it is dereferenced
        // without a null check.
        if (target != null && next.peek()) {
            container.accept(target);
        }
    }
}
