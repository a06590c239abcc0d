/*
 * Holds a possibly null Integer next to the version and id kept by SettingsModel; getValue returns
 * it unchanged.
 */
package com.apptimize;

/** A format-3 setting of one Integer value. */
public class IntSettingModel extends SettingsModel {
    private final Integer value;

    public IntSettingModel(long version, Long id, Integer value) {
        super(version, id);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
