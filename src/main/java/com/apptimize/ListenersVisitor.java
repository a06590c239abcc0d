/*
 * Calls pop with the current node on each pipeline handler, in insertion order; a nonzero
 * breakFlag at entry limits this to the first handler.
 */
package com.apptimize;

class ListenersVisitor extends NodeVisitorBase {

    final Pipeline pipeline;

    ListenersVisitor(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void visitNode(ItemContainer container) {
        int flag = TypedStack.breakFlag;
        for (TypedStack<?, ?> handler : pipeline.handlers) {
            handler.pop(container);
            if (flag != 0) {
                break;
            }
        }
    }
}
