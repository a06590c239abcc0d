/*
 * An Event built directly from a search builder, adding no fields of its own.
 */
package com.apptimize;

/** An event that is only its kind, such as a flush or clear marker. */
class SearchResult extends Event {
    SearchResult(AbstractSearchBuilder<?> builder) {
        super(builder);
    }
}
