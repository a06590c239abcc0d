/*
 * Context-backed value source keyed by the name given at construction; the name is passed to
 * ContextValueSource with null as the second argument.
 */
package com.apptimize;

/**
 * A value kept under a key whose data the library fetches from the url the metadata gives for that key; once fetched
 * it is read from the context's attributes like any other.
 */
class KeyValueSource extends ContextValueSource {
    private static final String KEY = "";

    KeyValueSource(String key) {
        super(key, null);
    }

    /**
     * Returns the key given to the constructor, held in the inherited source field; key() instead
     * always gives the class-wide KEY constant, the same for every instance.
     */
    public String getKey() {
        return source;
    }

    @Override
    protected String key() {
        return KEY;
    }
}
