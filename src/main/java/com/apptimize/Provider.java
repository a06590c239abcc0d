package com.apptimize;

/**
 * Supplies a value on request.
 * @param <E> is the type of the value that will be provided
 */
public interface Provider<E> {
    /**
     * Retrieves the current value.
     * @return the value
     */
    E get();
}
