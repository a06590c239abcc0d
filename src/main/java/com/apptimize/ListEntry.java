package com.apptimize;

/** One named value of a list setting. */
public class ListEntry {
    final String key;
    final Object value;

    ListEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
