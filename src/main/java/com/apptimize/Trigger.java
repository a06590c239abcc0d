/*
 * An immutable pair of strings, both kept exactly as given and possibly null.
 */
package com.apptimize;

/**
 * An event that a change reports when its view is used: the kind of use and the event's id.
 */
class Trigger {
    private final String type;
    private final String value;

    Trigger(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
