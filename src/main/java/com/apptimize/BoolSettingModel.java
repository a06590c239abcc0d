/*
 * Holds one Boolean setting value next to the version and id kept by SettingsModel.
 */
package com.apptimize;

/** A format-3 setting of one Boolean value. */
public class BoolSettingModel extends SettingsModel {
    private final Boolean value;

    public BoolSettingModel(long version, Long id, Boolean value) {
        super(version, id);
        this.value = value;
    }

    public boolean getValue() {
        // The stored Boolean is unboxed here, so a null value throws NullPointerException on read.
        return value;
    }
}
