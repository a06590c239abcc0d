/*
 * For each node, runs a ForwardingVisitor and the filter, then re-enters this pipeline for every
 * child, then pops each added handler, so handlers see a node after its subtree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class Pipeline extends PairVisitor {
    List<TypedStack<?,?>> handlers = new ArrayList<TypedStack<?,?>>();

    public Pipeline(Visitor filter) {
        super(null, null);
        int flag = TypedStack.breakFlag;

        first = new PairVisitor(new ForwardingVisitor(this), filter);
        second = new PairVisitor(new ChildrenVisitor(this), new ListenersVisitor(this));
        // When ControlFlags.flag is nonzero, breakFlag becomes its value at entry plus one.
        if (ControlFlags.flag != 0) {
            flag++;
            TypedStack.breakFlag = flag;
        }
    }

    public Pipeline add(TypedStack<?,?> handler) {
        handlers.add(handler);
        return this;
    }

}
