/*
 * Two-way conversion between a source type S and a target type T, exposing both classes.
 */
package com.apptimize;

public interface ValueConverter<S, T> {
    Class<S> getSourceClass();

    Class<? extends T> getTargetClass();

    S deserialize(T value);

    T serialize(S value);
}
