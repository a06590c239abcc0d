/*
 * Typed get and set for one view property, plus a reflective lookup of the setter method to hook.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a kind of view, and names the setter that the hook engine watches.
 */
interface PropertyAccessor<T, V> {
    Class<V> getOwnerClass();

    /**
     * Throws NoSuchMethodException when the setter cannot be found.
     */
    Method getMethod() throws NoSuchMethodException;

    void setValue(V view, T value);

    T getValue(V view);
}
