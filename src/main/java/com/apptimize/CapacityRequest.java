/*
 * Builds the store-full bookkeeping event under the CAPACITY config host, carrying how many events
 * the store held.
 */
package com.apptimize;

/** Bookkeeping event: the store is full (how many events it held); later events are dropped until an upload. */
class CapacityRequest extends BaseRequestBuilder<CapacityRequest, Event> {
    private int count;

    CapacityRequest() {
        super(ConfigHost.CAPACITY);
    }

    CapacityRequest setCount(int count) {
        this.count = count;
        return this;
    }

    @Override
    protected CapacityRequest self() {
        return this;
    }

    @Override
    public Event build() {
        // The count is 0 if setCount was never called before build.
        return new Event(this).put("count", count);
    }
}
