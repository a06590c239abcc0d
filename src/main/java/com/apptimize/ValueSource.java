/*
 * Subclasses choose the JSON key and how the stored source text resolves against a context, and
 * writeTo, comparesAsVersion and reportMissing build on those two.
 */
package com.apptimize;

import org.json.JSONObject;

/** Where a condition takes the value it compares. */
public abstract class ValueSource {
    static final String TAG = ValueSource.class.getSimpleName();

    protected final String source;

    protected ValueSource(String source) {
        this.source = source;
    }

    /** The JSON key the source is written under. */
    protected abstract String key();

    public void writeTo(JSONObject json) {
        try {
            json.put(key(), source);
        } catch (org.json.JSONException e) {
            // org.json's checked exception is rethrown unchecked, so writeTo needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** True when the value compares as a version (dotted numbers) rather than as text. */
    public boolean comparesAsVersion(ExperimentContext context) {
        // Resolves afresh on each call, and a result that is not a String never counts as a
        // version.
        Object value = resolve(context);
        return value instanceof String && isVersion((String) value);
    }

    public abstract Object resolve(ExperimentContext context);

    public void reportMissing() {
        ApptimizeLogger.debug(TAG, source);
    }

    /**
     * Accepts only digits separated by single dots, with at least one dot and no leading or
     * trailing dot: "1.2" passes, while "12", "1.", ".1" and "1..2" fail. Character.isDigit also
     * admits non-ASCII digits.
     */
    static boolean isVersion(String value) {
        int dots = 0;
        boolean digit = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '.') {
                if (!digit) {
                    return false;
                }
                dots++;
                digit = false;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                return false;
            }
        }
        return dots > 0 && digit;
    }
}
