/*
 * Reflection lookups used while the views are captured.
 */
package com.apptimize;

import java.lang.reflect.Field;

/**
 * Reflection helpers of the view capture.
 */
final class ReflectionHelper {
    private ReflectionHelper() {
    }

    /** The field of that name declared by the class or one of its superclasses, made accessible. */
    static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // Walks up from the class through its superclasses, so the nearest declaration wins when a
        // subclass hides a field of the same name; interfaces are not searched.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the whole superclass chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
