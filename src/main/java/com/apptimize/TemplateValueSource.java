/*
 * The stored text is the template, and each resolve fills its placeholders from the context
 * afresh, so the result follows the context's current placeholders.
 */
package com.apptimize;

/** A text whose placeholders are filled from the context. */
class TemplateValueSource extends ValueSource {
    private static final String KEY = "";

    TemplateValueSource(String template) {
        super(template);
    }

    @Override
    protected String key() {
        return KEY;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        return Condition.substitutePlaceholders(source, context.getPlaceholders());
    }
}
