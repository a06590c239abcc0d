/*
 * Resolves a named attribute against the Attributes of the context it is given.
 */
package com.apptimize;

/** An attribute of the context (device, app, custom and user attributes). */
class ContextValueSource extends ValueSource {
    private static final String KEY = "";

    private final ClientConfig environment;

    ContextValueSource(String name, ClientConfig environment) {
        super(name);
        this.environment = environment;
    }

    @Override
    protected String key() {
        return KEY;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        Attributes attributes = context.getAttributes();
        // An absent attribute resolves to null without getValue being called.
        return attributes.contains(source) ? attributes.getValue(source) : null;
    }
}
