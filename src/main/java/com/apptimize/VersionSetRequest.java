/*
 * Builds an event with ConfigHost.VERSION_SET that carries the set version under Event.VERSION;
 * setVersion returns the builder for chaining, and self lets base methods chain too.
 */
package com.apptimize;

/** Bookkeeping event: from here on the events are the given user id's. */
class VersionSetRequest extends BaseRequestBuilder<VersionSetRequest, Event> {
    private String version;

    VersionSetRequest() {
        super(ConfigHost.VERSION_SET);
    }

    VersionSetRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    @Override
    protected VersionSetRequest self() {
        return this;
    }

    @Override
    public Event build() {
        return new Event(this).put(Event.VERSION, version);
    }
}
