/*
 * Builds an event with ConfigHost.VERSION_CLEAR that carries the set version under Event.VERSION;
 * setVersion returns the builder for chaining, and self lets base methods chain too.
 */
package com.apptimize;

/** Bookkeeping event: the events of the given user id end here. */
class VersionClearRequest extends BaseRequestBuilder<VersionClearRequest, Event> {
    private String version;

    VersionClearRequest() {
        super(ConfigHost.VERSION_CLEAR);
    }

    VersionClearRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    @Override
    protected VersionClearRequest self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this).put(Event.VERSION, version);
    }
}
