/*
 * Reaches a view property by reflection. The setter is looked up by name on the owner class with
 * the value class as its only parameter, and the getter is derived from the setter's name. Both
 * lookups run again on every call, and any reflective failure in either direction comes out as an
 * IllegalStateException carrying the setter name.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A property reached by reflection through its setter, found by name; the value is read through the
 * getter of the same property (the setter's name with the getter's prefix).
 */
final class ViewPropertyRef<V, T> implements PropertyAccessor<T, V> {
    private final Class<V> owner;
    private final Class<?> valueClass;
    private final String methodName;

    private ViewPropertyRef(Class<V> owner, Class<?> valueClass, String methodName) {
        this.owner = owner;
        this.valueClass = valueClass;
        this.methodName = methodName;
    }

    static <V, T> ViewPropertyRef<V, T> of(Class<V> owner, Class<?> valueClass, String methodName) {
        return new ViewPropertyRef<V, T>(owner, valueClass, methodName);
    }

    @Override
    public Class<V> getOwnerClass() {
        return owner;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Class.getMethod finds only public methods, inherited ones included, whose single
        // parameter type is exactly valueClass.
        return owner.getMethod(methodName, valueClass);
    }

    private Method getGetter() throws NoSuchMethodException {
        // Drops the first three characters and tries the get form before the is form. For example,
        // setAlpha gives Alpha, so getAlpha is tried and then isAlpha. A name of three characters
        // or fewer is used whole.
        String property = methodName.length() > 3 ? methodName.substring(3) : methodName;
        try {
            return owner.getMethod("get" + property);
        } catch (NoSuchMethodException e) {
            return owner.getMethod("is" + property);
        }
    }

    @Override
    public void setValue(V view, T value) {
        try {
            getMethod().invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(methodName, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V view) {
        try {
            return (T) getGetter().invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(methodName, e);
        }
    }
}
