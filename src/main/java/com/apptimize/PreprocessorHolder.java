/*
 * Lets recursive code walk a list without keeping an index.
 */
package com.apptimize;

import java.util.List;

/** A list as head and tail; of() gives null for an empty list. */
final class PreprocessorHolder<T> {
    private final List<T> items;

    private PreprocessorHolder(List<T> items) {
        this.items = items;
    }

    static <T> PreprocessorHolder<T> of(List<T> items) {
        return items == null || items.isEmpty() ? null : new PreprocessorHolder<T>(items);
    }

    T head() {
        return items.get(0);
    }

    PreprocessorHolder<T> tail() {
        // subList is a view of the same backing list, so no elements are copied; for [a, b],
        // tail() holds [b], and the tail of that is null.
        return of(items.subList(1, items.size()));
    }
}
