package com.apptimize;

class PrefetchRequestBuilder extends TimingRequestBuilder<PrefetchRequestBuilder> {

    protected PrefetchRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    @Override
    protected PrefetchRequestBuilder self() {
        return this;
    }
}
