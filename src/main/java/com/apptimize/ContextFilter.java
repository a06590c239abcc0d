/*
 * Tracks, on a stack of ItemContainers that starts at TRUE, whether the current node and all of
 * its ancestors pass their primary targets in the held context.
 */
package com.apptimize;

/** Scoped: true while every enclosing experiment and targeting payload matches its primary targeting in the context. */
class ContextFilter extends TypedStack<ItemContainer, Boolean> {
    private final ExperimentContext context;

    ContextFilter(ExperimentContext context) {
        super(ItemContainer.class, Boolean.TRUE);
        this.context = context;
    }

    ExperimentContext getContext() {
        return context;
    }

    @Override
    protected Boolean convert(ItemContainer item) {
        // Once an ancestor has failed, every descendant fails without any further conditions being
        // evaluated.
        if (!peek()) {
            return Boolean.FALSE;
        }
        if (item instanceof Experiment || item instanceof TargetingPayload) {
            for (Condition condition : ((ElementSource) item).getPrimaryTargets()) {
                Boolean result = condition.evaluate(context);
                // A null result counts as a failed match, while a node with no targets matches.
                if (result == null || !result) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }
}
