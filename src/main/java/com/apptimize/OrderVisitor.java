/*
 * Visits the config tree and handles each BuildFlags node it reaches while the context filter's
 * top allows it. Every flag of that node is stored as a bucket under its key, and when the
 * enclosing experiment has an id, that id is stored under the same key. The experiment stack and
 * the context filter are set through the static setters and must be set before visiting, because
 * visit dereferences both.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Collects the values of the experiments whose targeting matches: variable name to value and to experiment id. */
class OrderVisitor extends NodeVisitorBase {
    private final Map<String, Bucket> orders;
    private final Map<String, Long> tests;
    private final List<Flags> flags;
    private final ClientConfig environment;
    private OrderWrapper next;
    private ContextFilter context;

    OrderVisitor(Map<String, Bucket> orders, Map<String, Long> tests, List<Flags> flags, ClientConfig environment) {
        this.orders = orders;
        this.tests = tests;
        this.flags = flags;
        this.environment = environment;
    }

    static void setNext(OrderVisitor visitor, OrderWrapper next) {
        visitor.next = next;
    }

    static void setContext(OrderVisitor visitor, ContextFilter context) {
        visitor.context = context;
    }

    @Override
    public boolean visit(BuildFlags node) {
        if (context.peek()) {
            Experiment experiment = next.peek();
            for (Flags flag : node.getFlagValues()) {
                // A later node with the same key overwrites the earlier bucket.
                orders.put(flag.getKey(), new BaseBucket(flag));
                // A flag outside any experiment, or inside one without an id, leaves alone any
                // test id that an earlier node stored for that key.
                if (experiment != null && experiment.getId() != null) {
                    tests.put(flag.getKey(), experiment.getId());
                }
            }
        }
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
