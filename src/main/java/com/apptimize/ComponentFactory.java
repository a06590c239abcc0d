/*
 * Static factory that builds Component path steps; it cannot be instantiated.
 */
package com.apptimize;

/**
 * Makes the path steps of views and fragments.
 */
final class ComponentFactory {
    private ComponentFactory() {
    }

    static Component create(String name, Class<?> type, Object tag, Integer index) {
        return new Component(name, type, tag, index);
    }
}
