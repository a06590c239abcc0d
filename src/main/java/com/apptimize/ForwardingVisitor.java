/*
 * Pushes in the order of pipeline.handlers, so a stack whose convert peeks at another stack
 * (KeyVisitor reads FilterVisitor, ContextFilter and TestSetFilter) needs that stack earlier in
 * the list.
 */
package com.apptimize;

/** The first step of a Pipeline on each node: pushes the node onto each of the pipeline's scoped stacks. */
class ForwardingVisitor extends NodeVisitorBase {
    private final Pipeline pipeline;

    ForwardingVisitor(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void visitNode(ItemContainer container) {
        for (TypedStack<?, ?> handler : pipeline.handlers) {
            handler.push(container);
        }
    }
}
