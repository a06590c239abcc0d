/*
 * Static-only holder that returns one constant endpoint string; the private constructor keeps it
 * from being instantiated.
 */
package com.apptimize;

/**
 * The device's link to the dashboard. Its default endpoint is a hidden string.
 */
final class DeviceInfo {
    private static final String DEFAULT_ENDPOINT = "";

    private DeviceInfo() {
    }

    static String defaultEndpoint() {
        return DEFAULT_ENDPOINT;
    }
}
