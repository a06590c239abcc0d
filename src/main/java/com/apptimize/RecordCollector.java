/*
 * Visitor that appends every Experiment node it reaches to the given record list, in visit order.
 */
package com.apptimize;

import java.util.List;

/** Collects the experiments of the config. */
class RecordCollector extends NodeVisitorBase {
    private final ExperimentConfig config;
    private final List<ExperimentRecord> records;

    RecordCollector(ExperimentConfig config, List<ExperimentRecord> records) {
        this.config = config;
        this.records = records;
    }

    @Override
    public boolean visit(Experiment node) {
        // Nothing is filtered out; each visit adds the experiment once more.
        records.add(node);
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
