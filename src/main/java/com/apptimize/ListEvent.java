/*
 * Adds three fields on top of what Event takes from the builder; the wildcard lets any
 * ListRequestBuilder subtype build one.
 */
package com.apptimize;

/** The tests a user is enrolled in: the bucket count, the test ids and their cycle and phase. */
class ListEvent extends Event {
    ListEvent(ListRequestBuilder<?> builder) {
        super(builder);
        put("limit", builder.limit);
        put("ids", builder.ids);
        put("items", builder.items);
    }
}
