/*
 * Chained builder for the gap event: setters return the builder, and build() turns the collected
 * fields into an Event tagged with ConfigHost.GAP.
 */
package com.apptimize;

/**
 * Bookkeeping event: an event came in a minute or more older than the last timestamp; the log's time steps back
 * from the expected timestamp to the actual one.
 */
class GapRequest extends BaseRequestBuilder<GapRequest, Event> {
    /**
     * Both timestamps default to 0, so an event built without setting them reports 0 for each.
     */
    private long expectedTimestamp;
    private long actualTimestamp;

    GapRequest() {
        super(ConfigHost.GAP);
    }

    GapRequest setTimestamp(long time) {
        return setMaxAge(time);
    }

    GapRequest setSessionId(long sessionId) {
        return setRetries(sessionId);
    }

    GapRequest setExpectedTimestamp(long expectedTimestamp) {
        this.expectedTimestamp = expectedTimestamp;
        return this;
    }

    GapRequest setActualTimestamp(long actualTimestamp) {
        this.actualTimestamp = actualTimestamp;
        return this;
    }

    @Override
    protected GapRequest self() {
        return this;
    }

    /**
     * The two timestamps are added on top of what Event takes from the builder: expected 1000000
     * and actual 900000 are written as given, with no difference computed here.
     */
    @Override
    public Event build() {
        return new Event(this).put("expected", expectedTimestamp).put("actual", actualTimestamp);
    }
}
