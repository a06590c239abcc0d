package com.apptimize;

/** A value kept under a key whose data the library fetches from the url the metadata gives for that key. */
class KeyValueSource extends ValueSource {
    private static final String KEY = "";

    KeyValueSource(String key) {
        super(key);
    }

    public String getKey() {
        return source;
    }

    @Override
    protected String key() {
        return KEY;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        Attributes attributes = context.getAttributes();
        return attributes.contains(source) ? attributes.getValue(source) : null;
    }
}
