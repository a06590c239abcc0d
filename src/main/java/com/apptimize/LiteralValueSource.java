/*
 * The condition's own text is its value.
 */
package com.apptimize;

/** A value written into the condition itself. */
class LiteralValueSource extends ValueSource {
    private static final String KEY = "";

    LiteralValueSource(String value) {
        super(value);
    }

    @Override
    protected String key() {
        return KEY;
    }

    @Override
    public boolean comparesAsVersion(ExperimentContext context) {
        return false;
    }

    /**
     * Returns the condition's own text unchanged, ignoring the context, and comparesAsVersion is
     * always false, so the literal is matched exactly as written.
     */
    @Override
    public Object resolve(ExperimentContext context) {
        return source;
    }
}
