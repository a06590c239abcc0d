package com.apptimize;

/** A walk over the metadata tree: each node goes to the visitor, then to the handler, which walks on. */
public class BaseController extends NodeVisitorBase {
    protected Visitor visitor;
    protected Visitor handler;

    public BaseController(Visitor visitor, Visitor handler) {
        this.visitor = visitor;
        this.handler = handler;
    }

    @Override
    public void visitNode(ItemContainer container) {
        container.accept(visitor);
        container.accept(handler);
    }
}
