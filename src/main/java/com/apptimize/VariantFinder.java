/*
 * Keeps the first ActionItem whose variant id equals the target and leaves later matches alone.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the variant of the config that has the given variant id (the ids a state holds). */
class VariantFinder extends NodeVisitorBase {
    private final ExperimentConfig config;
    private final long variantId;
    private final AtomicReference<ActionItem> result;

    VariantFinder(ExperimentConfig config, long variantId, AtomicReference<ActionItem> result) {
        this.config = config;
        this.variantId = variantId;
        this.result = result;
    }

    @Override
    public boolean visit(ActionItem node) {
        // The null test comes first because the id is unboxed for the comparison; with ids 3, 5, 5
        // and target 5, the first 5 is kept.
        if (node.getVariantId() != null && node.getVariantId() == variantId && result.get() == null) {
            result.set(node);
        }
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
