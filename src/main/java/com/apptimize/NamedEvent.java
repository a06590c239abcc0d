/*
 * Builds an app event from an EventRequestBuilder; the type entry is the payload's V3 prefix, or
 * null when the builder has no payload.
 */
package com.apptimize;

/** An app's event: its name, type and parameters. */
class NamedEvent extends Event {
    NamedEvent(EventRequestBuilder<?> builder) {
        super(builder);
        put("name", builder.eventName);
        put("type", builder.eventPayload == null ? null : builder.eventPayload.getV3Prefix());
        put("params", builder.eventParams);
    }
}
