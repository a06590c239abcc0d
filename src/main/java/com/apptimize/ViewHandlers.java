/*
 * Adapts a ListenerHolder into a PropertyAccessor, so values the holder keeps for a view can be
 * read and written like any other view property.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Accessors for properties that are kept beside the view, not in it.
 */
final class ViewHandlers {
    private ViewHandlers() {
    }

    /**
     * The accessor has no owner class of its own and no reflective method: getMethod always throws
     * NoSuchMethodException carrying the holder's string form. Reads and writes go straight to
     * holder.get and holder.set with the view.
     */
    static <V> PropertyAccessor<Object, V> wrap(final ListenerHolder holder) {
        return new PropertyAccessor<Object, V>() {
            @Override
            public Class<V> getOwnerClass() {
                return null;
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                throw new NoSuchMethodException(String.valueOf(holder));
            }

            @Override
            public void setValue(V view, Object value) {
                holder.set(view, value);
            }

            @Override
            public Object getValue(V view) {
                return holder.get(view);
            }
        };
    }
}
