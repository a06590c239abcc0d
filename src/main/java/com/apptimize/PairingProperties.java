/*
 * Static readers for the two pairing properties of a Properties object; a null Properties counts
 * as having no properties.
 */
package com.apptimize;

import java.util.Properties;

/**
 * Reads the pairing settings from the app's properties. The property names are hidden strings.
 */
final class PairingProperties {
    private static final String DEVICE_PAIRING_ENABLED = "";
    private static final String PAIRING_SKIPPED = "";

    private PairingProperties() {
    }

    static Boolean getDevicePairingEnabled(Properties properties) {
        String value = properties == null ? null : properties.getProperty(DEVICE_PAIRING_ENABLED);
        // Three-state result: null when the property is absent; otherwise true only for "true" in
        // any letter case after trimming, and false for any other text.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    static boolean isPairingSkipped(Properties properties) {
        // An absent property defaults to "false", and null properties also give false.
        return properties != null && Boolean.parseBoolean(properties.getProperty(PAIRING_SKIPPED, "false").trim());
    }
}
