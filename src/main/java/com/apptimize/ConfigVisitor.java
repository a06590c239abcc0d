/*
 * Walks the experiment tree and, for each test met in scope, records the chosen variant's values
 * into the shared maps and lists it was built with. sibling decides what is in scope through
 * peek(). results both collects each test's outcome and marks that test as done, so only the first
 * in-scope variant of each test counts.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes the variants in scope, one per test: their variant ids, their values (variable name to value and to variant
 * id), their flags, and a result per test (the previous one while the variant is the same).
 */
class ConfigVisitor extends NodeVisitorBase {
    private final Map<Long, PreviousResult> previous;
    private final Map<Long, PreviousResult> results;
    private final Set<Long> allTests;
    private final Map<String, Bucket> values;
    private final Map<String, Long> orderKeys;
    private final List<Flags> flags;
    private final ClientConfig environment;
    private PassthroughTypeAdapter next;
    private KeyVisitor sibling;

    ConfigVisitor(Map<Long, PreviousResult> previous, Map<Long, PreviousResult> results, Set<Long> allTests,
            Map<String, Bucket> values, Map<String, Long> orderKeys, List<Flags> flags, ClientConfig environment) {
        this.previous = previous;
        this.results = results;
        this.allTests = allTests;
        this.values = values;
        this.orderKeys = orderKeys;
        this.flags = flags;
        this.environment = environment;
    }

    static void setNext(ConfigVisitor visitor, PassthroughTypeAdapter next) {
        visitor.next = next;
    }

    static void setSibling(ConfigVisitor visitor, KeyVisitor sibling) {
        visitor.sibling = sibling;
    }

    @Override
    public boolean visit(ActionItem node) {
        // Skips nodes out of scope, nodes without a test id, and tests that already have a result;
        // sibling must be set before the first visit.
        if (!sibling.peek() || node.getTestId() == null || results.containsKey(node.getTestId())) {
            return true;
        }
        Long testId = node.getTestId();
        // allTests receives the variant id, not the test id.
        allTests.add(node.getVariantId());
        for (Flags flag : node.getValues()) {
            // If a later test sets the same key, it overwrites both the value and its order key.
            values.put(flag.getKey(), new BaseBucket(flag));
            orderKeys.put(flag.getKey(), node.getVariantId());
        }
        flags.addAll(node.getValues());
        PreviousResult old = previous.get(testId);
        // The old result object is kept only when the variant id is non-null and unchanged;
        // otherwise a new one replaces it.
        if (old != null && node.getVariantId() != null && node.getVariantId().equals(old.getVariantId())) {
            results.put(testId, old);
        } else {
            results.put(testId, new PreviousResult(testId, node.getVariantId()));
        }
        // Always returns true, so the walk goes on to later nodes.
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
