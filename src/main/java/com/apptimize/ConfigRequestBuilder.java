/*
 * Builds metrics requests. create() fixes the handle to ConfigHost.ATTRIBUTES_CHANGED, and self()
 * returns this so inherited setters chain on this type.
 */
package com.apptimize;

class ConfigRequestBuilder extends MetricsRequestBuilder<ConfigRequestBuilder> {

    static ConfigRequestBuilder create() {
        return new ConfigRequestBuilder(ConfigHost.ATTRIBUTES_CHANGED);
    }

    protected ConfigRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    @Override
    protected ConfigRequestBuilder self() {
        return this;
    }
}
