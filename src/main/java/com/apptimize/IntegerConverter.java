/*
 * The names run against the data flow: serialize takes the change's Number and returns an Integer,
 * deserialize hands an Integer back as a Number.
 */
package com.apptimize;

/**
 * Integer values: a number of a change becomes an Integer, an Integer stays as it is.
 */
class IntegerConverter implements ValueConverter<Number, Integer> {
    @Override
    public Class<Number> getSourceClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetClass() {
        return Integer.class;
    }

    @Override
    public Number deserialize(Integer value) {
        return value;
    }

    /**
     * Narrows with intValue: 3.9 becomes 3, and a Long beyond the int range wraps; null stays
     * null.
     */
    @Override
    public Integer serialize(Number value) {
        return value == null ? null : value.intValue();
    }
}
