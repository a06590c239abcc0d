/*
 * Stack of Boolean results, one per pushed node, with TRUE as the base value. setPrimary,
 * setContext and setTestSet must all be called before the first push, because convert reads all
 * three.
 */
package com.apptimize;

/**
 * Scoped: whether the node is taken. Without forced variants: while the targeting matches and each targeting
 * payload's audience holds the user's bucket; with forced variants: the forced ones.
 */
class KeyVisitor extends TypedStack<ItemContainer, Boolean> {
    private FilterVisitor primary;
    private ContextFilter context;
    private TestSetFilter testSet;

    KeyVisitor() {
        super(ItemContainer.class, Boolean.TRUE);
    }

    static void setPrimary(KeyVisitor visitor, FilterVisitor primary) {
        visitor.primary = primary;
    }

    static void setContext(KeyVisitor visitor, ContextFilter context) {
        visitor.context = context;
    }

    static void setTestSet(KeyVisitor visitor, TestSetFilter testSet) {
        visitor.testSet = testSet;
    }

    @Override
    protected Boolean convert(ItemContainer item) {
        // When variants are forced, targeting is bypassed: an ActionItem follows the test-set
        // filter's top and every other node is TRUE.
        if (testSet.isForcing()) {
            return item instanceof ActionItem ? testSet.peek() : Boolean.TRUE;
        }
        // A false value on top of this stack or on the context filter's stack means the node is
        // not taken, whatever kind of node it is.
        if (!peek() || !context.peek()) {
            return Boolean.FALSE;
        }
        // A targeting payload is taken only when its audience holds the bucket on top of the
        // FilterVisitor: audience 0 to 49 with bucket 37 gives TRUE, with bucket 80 FALSE.
        if (item instanceof TargetingPayload) {
            return ((TargetingPayload) item).getAudience().contains(primary.peek());
        }
        return Boolean.TRUE;
    }
}
