package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the variant of the config that belongs to a test id. */
class VariantFinder extends NodeVisitorBase {
    private final ExperimentConfig config;
    private final long testId;
    private final AtomicReference<ActionItem> result;

    VariantFinder(ExperimentConfig config, long testId, AtomicReference<ActionItem> result) {
        this.config = config;
        this.testId = testId;
        this.result = result;
    }

    @Override
    public boolean visit(ActionItem node) {
        if (node.getTestId() != null && node.getTestId() == testId && result.get() == null) {
            result.set(node);
        }
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
