/*
 * Builds list requests. create() fixes the handle to ConfigHost.ENROLLMENT, and self() returns
 * this so inherited setters chain on this type.
 */
package com.apptimize;

class BundleRequestBuilder extends ListRequestBuilder<BundleRequestBuilder> {

    static BundleRequestBuilder create() {
        return new BundleRequestBuilder(ConfigHost.ENROLLMENT);
    }


    protected BundleRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    @Override
    protected BundleRequestBuilder self() {
        return this;
    }
}
