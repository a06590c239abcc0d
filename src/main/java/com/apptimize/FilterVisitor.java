/*
 * Stack of Integer buckets, one value per pushed ConditionItem. setFilter must be called before
 * the first push, because convert reads the filter.
 */
package com.apptimize;

/** Scoped over allocations: the user's bucket in the enclosing allocation, as the KeyedFilter computed it. */
class FilterVisitor extends TypedStack<ConditionItem, Integer> {
    private KeyedFilter filter;

    FilterVisitor() {
        super(ConditionItem.class, null);
    }

    static void setFilter(FilterVisitor visitor, KeyedFilter filter) {
        visitor.filter = filter;
    }

    /**
     * The item is ignored: the value pushed is whatever the KeyedFilter last cached, so the filter
     * must have evaluated before the push.
     */
    @Override
    protected Integer convert(ConditionItem item) {
        return filter.getCachedResult();
    }
}
