/*
 * Adds one boxed Double, which may be null, to the version and id kept by SettingsModel.
 */
package com.apptimize;

/** A format-3 setting of one Double value. */
public class DoubleSettingModel extends SettingsModel {
    private final Double value;

    public DoubleSettingModel(long version, Long id, Double value) {
        super(version, id);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
