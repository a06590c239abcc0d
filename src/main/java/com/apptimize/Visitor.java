/*
 * Java picks an overload by the argument's static type, so a caller must pass the node typed as
 * its concrete class to reach the matching method.
 */
package com.apptimize;

/** Visits the nodes of a metadata tree, one method per kind of node; each returns whether the walk goes on. */
public interface Visitor {
    boolean visit(ExperimentConfig node);

    boolean visit(Experiment node);

    boolean visit(ConditionItem node);

    boolean visit(TargetingPayload node);

    boolean visit(ActionItem node);

    boolean visit(BuildFlags node);

    boolean visit(SessionNode node);

    boolean visit(SourceNode node);
}
