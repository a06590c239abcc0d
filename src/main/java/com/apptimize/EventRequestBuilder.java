/*
 * Adds an event name, an EventData payload and a parameter map to the base builder, each stored by
 * a chained setter. build() passes the whole builder to the NamedEvent constructor. getPayload()
 * returns the stored payload instead of the base class's null.
 */
package com.apptimize;

import java.util.Map;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends
        BaseRequestBuilder<T,NamedEvent> {

    String eventName;
    EventData eventPayload;
    Map<String, Object> eventParams;

    public EventRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    public T setPayload(EventData eventPayload) {
        this.eventPayload = eventPayload;
        return self();
    }

    public T setEventParams(Map<String, Object> eventParams) {
        this.eventParams = eventParams;
        return self();
    }

    @Override
    public NamedEvent build() {
        return new NamedEvent(this);
    }

    @Override
    public EventData getPayload() {
        return eventPayload;
    }
}
