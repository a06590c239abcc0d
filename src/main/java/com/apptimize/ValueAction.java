/*
 * Adds a property name and a type string to the value that Action keeps; both are stored as given
 * and never parsed here.
 */
package com.apptimize;

/**
 * An action that sets the named property of a view to a value of the given type.
 */
class ValueAction extends Action {
    private final String name;
    private final String type;

    ValueAction(String name, String type, String value) {
        super(value);
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
