/*
 * getValue exposes the stored list only as an Iterable, the same object rather than a copy; a null
 * list stays null.
 */
package com.apptimize;

import java.util.List;

/** A format-3 setting of a list of values. */
public class ListSettingModel extends SettingsModel {
    private final List<ListValue> value;

    public ListSettingModel(long version, Long id, List<ListValue> value) {
        super(version, id);
        this.value = value;
    }

    public Iterable<ListValue> getValue() {
        return value;
    }
}
