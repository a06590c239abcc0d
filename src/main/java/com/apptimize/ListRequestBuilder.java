/*
 * Adds a limit, a set of ids and a list of QueuedMessage items to the base builder. The chained
 * setters store the given references, and build() hands the builder to the ListEvent constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class ListRequestBuilder<T extends ListRequestBuilder<T>> extends BaseRequestBuilder<T,ListEvent> {
    int limit;
    Set<Long> ids;
    List<QueuedMessage> items;

    public ListRequestBuilder(ConfigHost handle) {
        super(handle);
    }
    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }
    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }
    public T setItems(List<QueuedMessage> items) {
        this.items = items;
        return self();
    }
    @Override
    public ListEvent build() {
        return new ListEvent(this);
    }
}
