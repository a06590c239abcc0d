/*
 * An immutable holder of one endpoint string, which may be null.
 */
package com.apptimize;

/**
 * Settings of the live link: its endpoint, from the options; null means the default endpoint.
 */
class SdkSettings {
    private final String endpoint;

    SdkSettings(String endpoint) {
        this.endpoint = endpoint;
    }

    String getEndpoint() {
        return endpoint;
    }
}
