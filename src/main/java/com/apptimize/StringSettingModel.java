/*
 * Holds one immutable String value alongside the version and the optional, possibly null id that
 * SettingsModel keeps.
 */
package com.apptimize;

/** A format-3 setting of one String value. */
public class StringSettingModel extends SettingsModel {
    private final String value;

    public StringSettingModel(long version, Long id, String value) {
        super(version, id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
