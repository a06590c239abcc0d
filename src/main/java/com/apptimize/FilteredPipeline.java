package com.apptimize;

final class FilteredPipeline extends Pipeline {

    FilteredPipeline(Visitor filter) {
        super(filter);
    }

    // do not forward conditions
    @Override
    public boolean visit(ConditionItem condition) {
        return true;
    }

    // do not forward sessions
    @Override
    public boolean visit(SessionNode node) {
        return true;
    }
}
