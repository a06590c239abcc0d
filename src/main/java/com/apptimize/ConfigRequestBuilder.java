package com.apptimize;

class ConfigRequestBuilder extends AbstractConfigRequestBuilder<ConfigRequestBuilder> {
    protected ConfigRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    @Override
    protected ConfigRequestBuilder self() {
        return this;
    }
}
