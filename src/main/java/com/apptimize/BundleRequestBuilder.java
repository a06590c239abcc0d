package com.apptimize;

class BundleRequestBuilder extends AbstractBundleRequestBuilder<BundleRequestBuilder> {

    protected BundleRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    @Override
    protected BundleRequestBuilder self() {
        return this;
    }
}
