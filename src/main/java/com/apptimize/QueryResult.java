/*
 * Event built from a query builder, carrying the builder's ids and sort orders.
 */
package com.apptimize;

/** Tests the user left: their ids and cycle and phase. */
class QueryResult extends Event {
    QueryResult(AbstractQueryBuilder<?> builder) {
        super(builder);
        put("ids", builder.ids);
        put("items", builder.sortOrders);
    }
}
