/*
 * Converts between String and CharSequence. serialize returns the String unchanged, and
 * deserialize turns null into an empty string and any other value into its toString().
 */
package com.apptimize;

public class StringCharSequenceConverter implements ValueConverter<String, CharSequence> {

    @Override
    public String deserialize(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public CharSequence serialize(String value) {
        return value;
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetClass() {
        return CharSequence.class;
    }
}
