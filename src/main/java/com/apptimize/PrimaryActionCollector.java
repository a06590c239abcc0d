/*
 * Visitor that appends every value from action items and flag nodes to one shared list in visit
 * order, with no targeting check; duplicate values stay in the list.
 */
package com.apptimize;

import java.util.List;

/** Collects the values that the config's variants and experiment actions set. */
class PrimaryActionCollector extends NodeVisitorBase {
    private final ExperimentConfig config;
    private final List<Flags> flags;

    PrimaryActionCollector(ExperimentConfig config, List<Flags> flags) {
        this.config = config;
        this.flags = flags;
    }

    @Override
    public boolean visit(ActionItem node) {
        flags.addAll(node.getValues());
        return true;
    }

    @Override
    public boolean visit(BuildFlags node) {
        flags.addAll(node.getFlagValues());
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
