/*
 * Both directions return the very same object, so the value in the change and the one on the view
 * are one instance; source and target class are the single class given to the constructor.
 */
package com.apptimize;

/**
 * A converter for values that have the same form in a change and on the view.
 */
class IdentityConverter<T> implements ValueConverter<T, T> {
    private final Class<T> valueClass;

    IdentityConverter(Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public Class<T> getSourceClass() {
        return valueClass;
    }

    @Override
    public Class<T> getTargetClass() {
        return valueClass;
    }

    @Override
    public T deserialize(T value) {
        return value;
    }

    @Override
    public T serialize(T value) {
        return value;
    }
}
