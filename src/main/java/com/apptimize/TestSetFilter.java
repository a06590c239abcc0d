/*
 * Maps each ActionItem to whether it passes: with an empty id set every variant passes and the
 * default value is true; otherwise only the listed ids pass.
 */
package com.apptimize;

import java.util.Set;

/** Scoped over variants: whether the variant is one of the forced variant ids (any variant when none are forced). */
class TestSetFilter extends TypedStack<ActionItem, Boolean> {
    private final Set<Long> ids;

    TestSetFilter(Set<Long> ids) {
        super(ActionItem.class, Boolean.valueOf(ids.isEmpty()));
        this.ids = ids;
    }

    /** True when variants are forced: only they are taken, whatever the buckets and targeting. */
    boolean isForcing() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean convert(ActionItem item) {
        // With ids {5, 7}, a variant with id 7 gives true and a variant with id 9 gives false.
        return ids.isEmpty() || ids.contains(item.getVariantId());
    }
}
