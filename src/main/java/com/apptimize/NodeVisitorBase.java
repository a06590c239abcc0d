package com.apptimize;

public abstract class NodeVisitorBase implements Visitor {

    public static boolean stopRequested = false;

    @Override
    public boolean visit(ExperimentConfig node) {
        visitNode((ItemContainer) node);
        return true;
    }

    @Override
    public boolean visit(Experiment node) {
        visitNode((ItemContainer) node);
        return true;
    }

    @Override
    public boolean visit(ConditionItem node) {
        visitNode((ItemContainer) node);
        return true;
    }

    @Override
    public boolean visit(TargetingPayload node) {
        visitNode((ItemContainer) node);
        return true;
    }

    @Override
    public boolean visit(ActionItem node) {
        visitNode((ItemContainer) node);
        return true;
    }

    @Override
    public boolean visit(BuildFlags node) { visitNode((ItemContainer) node); return true; }

    @Override
    public boolean visit(SessionNode node) {
        visitNode((ItemContainer) node);
        return true;
    }

    @Override
    public boolean visit(SourceNode node) {
        visitNode((ItemContainer) node);
        return true;
    }

    public abstract void visitNode(ItemContainer container);

}
