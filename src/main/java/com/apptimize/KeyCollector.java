/*
 * Walks the tree and collects, from every node that both scoped filters allow, the keys its
 * conditions need. setTestSet and setContext must be called before the walk, because visitNode
 * reads both. Keys pile up in one HashSet across all nodes, so duplicates collapse and nothing
 * clears it; getKeys returns that live set, not a copy.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects the keys whose data the conditions in scope need. */
class KeyCollector extends NodeVisitorBase {
    private final Set<String> keys = new HashSet<String>();
    private TestSetFilter testSet;
    private ContextFilter context;

    static void setTestSet(KeyCollector collector, TestSetFilter testSet) {
        collector.testSet = testSet;
    }

    static void setContext(KeyCollector collector, ContextFilter context) {
        collector.context = context;
    }

    static Set<String> getKeys(KeyCollector collector) {
        return collector.keys;
    }

    @Override
    public void visitNode(ItemContainer container) {
        // The context filter is checked first; when either filter's current top is false, the node
        // adds no keys.
        if (!context.peek() || !testSet.peek()) {
            return;
        }
        // Element sources give primary and secondary targets, session nodes give required and
        // optional conditions; any other node adds nothing.
        if (container instanceof ElementSource) {
            collect(((ElementSource) container).getPrimaryTargets());
            collect(((ElementSource) container).getSecondaryTargets());
        } else if (container instanceof SessionNode) {
            collect(((SessionNode) container).getRequiredConditions());
            collect(((SessionNode) container).getOptionalConditions());
        }
    }

    /**
     * Every condition is asked for its keys under the context filter's current context, so the
     * same condition can need different keys in different scopes.
     */
    private void collect(List<Condition> conditions) {
        for (Condition condition : conditions) {
            keys.addAll(condition.getRequiredKeys(context.getContext()));
        }
    }
}
