/*
 * Registers each instance with VariableRegistry when it is constructed; value reads the name from
 * VariableValues on every call.
 */
package com.apptimize;

/**
 * A variable the app declares with a name, a type and a default value; the metadata may give it another value.
 */
public class ApptimizeVar<T> {
    private final String name;
    private final String type;
    private final T defaultValue;

    public ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        VariableRegistry.register(this);
    }

    public String name() {
        return name;
    }

    String type() {
        return type;
    }

    /** The metadata's value for the variable, or its default when the metadata gives none. */
    @SuppressWarnings("unchecked")
    public T value() {
        Object value = VariableValues.read(name);
        // The found value is used only if it is non-null and an instance of the default's class;
        // for example, a default Integer 5 with a found String gives 5, and with a null default
        // any non-null value is returned.
        boolean fits = value != null && (defaultValue == null || defaultValue.getClass().isInstance(value));
        return fits ? (T) value : defaultValue;
    }
}
