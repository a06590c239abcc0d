/*
 * A fluent builder that gathers three long values through chained setters and turns them into an
 * Event for the RESPONSE host.
 */
package com.apptimize;

/** Bookkeeping event: an upload went through: the server's time and the first and last sequence numbers it took. */
class ResponseEntryRequest extends BaseRequestBuilder<ResponseEntryRequest, Event> {
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    ResponseEntryRequest() {
        super(ConfigHost.RESPONSE);
    }

    ResponseEntryRequest setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    ResponseEntryRequest setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return this;
    }

    ResponseEntryRequest setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return this;
    }

    @Override
    protected ResponseEntryRequest self() {
        return this;
    }

    @Override
    public Event build() {
        // A value that was never set goes out as 0, the long default of its field; the chained
        // puts yield the event that is returned.
        return new Event(this).put("serverTime", serverTime).put("first", firstSequence).put("last", lastSequence);
    }
}
