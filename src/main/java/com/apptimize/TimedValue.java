/*
 * A string value paired with a Date, both set once in the constructor and exposed only through
 * getters.
 */
package com.apptimize;

import java.util.Date;

public class TimedValue {
    private final Date timestamp;
    private final String value;

    TimedValue(Date timestamp, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }

}
