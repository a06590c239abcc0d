/*
 * Hands each child of a node, in getChildren order, to the target visitor; when
 * TypedStack.breakFlag is nonzero at entry, only the first child is visited.
 */
package com.apptimize;

public class ChildrenVisitor extends NodeVisitorBase {
    private final Visitor target;

    public ChildrenVisitor(Visitor target) {
        this.target = target;
    }

    @Override
    public void visitNode(ItemContainer container) {
        int flag = TypedStack.breakFlag;

        for (ItemContainer node : container.getChildren()) {
            node.accept(target);
            if (flag != 0) {
                break;
            }
        }

    }
}
