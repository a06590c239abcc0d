/*
 * Hands each node to first and then second; the fields stay non-final so subclasses can set them
 * after construction.
 */
package com.apptimize;

public class PairVisitor extends NodeVisitorBase {
    protected Visitor first;
    protected Visitor second;

    public PairVisitor(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visitNode(ItemContainer container) {
        container.accept(first);
        container.accept(second);
    }
}
