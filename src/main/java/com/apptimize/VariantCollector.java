/*
 * Appends every ActionItem it visits to the caller's list, in visit order, and returns true each
 * time; containers add nothing.
 */
package com.apptimize;

import java.util.List;

/** Collects every variant of the config. */
class VariantCollector extends NodeVisitorBase {
    private final ExperimentConfig config;
    private final List<ActionItem> variants;

    VariantCollector(ExperimentConfig config, List<ActionItem> variants) {
        this.config = config;
        this.variants = variants;
    }

    @Override
    public boolean visit(ActionItem node) {
        variants.add(node);
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
