/*
 * Collects query options on a self-typed builder, so each chained setter returns the concrete
 * subclass, and build then hands the whole builder to a new QueryResult.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder<T>> extends BaseRequestBuilder<T, QueryResult> {
    List<QueuedMessage> sortOrders;
    Set<Long> ids;

    public AbstractQueryBuilder(ConfigHost configHost) {
        super(configHost);
    }

    public T withIds(Set<Long> ids) {
        // Keeps a reference to the caller's set, not a copy, so later changes to that set show in
        // the builder.
        this.ids = ids;
        return self();
    }

    public T withSortOrders(List<QueuedMessage> orders) {
        this.sortOrders = orders;
        return self();
    }

    public T withParams(Map<String, Object> params) {
        return self();
    }

    @Override
    public QueryResult build() {
        return new QueryResult(this);
    }
}
