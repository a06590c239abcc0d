/*
 * Builds timing requests. create() fixes the handle to ConfigHost.PARTICIPATION, and self()
 * returns this so inherited setters chain on this type.
 */
package com.apptimize;

class PrefetchRequestBuilder extends TimingRequestBuilder<PrefetchRequestBuilder> {

    static PrefetchRequestBuilder create() {
        return new PrefetchRequestBuilder(ConfigHost.PARTICIPATION);
    }


    protected PrefetchRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    @Override
    protected PrefetchRequestBuilder self() {
        return this;
    }
}
