/*
 * Resolves a value from the experiment context's placeholders, using the expression text given to
 * the constructor as the lookup name.
 */
package com.apptimize;

/** A value the context holds under a placeholder name. */
class ExpressionValueSource extends ValueSource {
    private static final String KEY = "";

    ExpressionValueSource(String expression) {
        super(expression);
    }

    @Override
    protected String key() {
        return KEY;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        return context.getPlaceholders().get(source);
    }
}
