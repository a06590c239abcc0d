/*
 * Routes all eight visit overloads into the single abstract visitNode, each returning true, so a
 * subclass handles every node type in one place.
 */
package com.apptimize;

public abstract class NodeVisitorBase implements Visitor {

    public static boolean stopRequested = false;

    @Override
    public boolean visit(ExperimentConfig node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(Experiment node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(ConditionItem node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(TargetingPayload node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(ActionItem node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(BuildFlags node) { visitNode(node); return true; }

    @Override
    public boolean visit(SessionNode node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(SourceNode node) {
        visitNode(node);
        return true;
    }

    /**
     * Receives every node kind; each implementation decides what visiting means, such as walking
     * children or notifying handlers.
     */
    public abstract void visitNode(ItemContainer container);

}
