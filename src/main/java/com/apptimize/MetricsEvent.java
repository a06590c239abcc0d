/*
 * Builds a metrics event from a MetricsRequestBuilder, adding the builder's label and parameters
 * to the fields the base Event sets.
 */
package com.apptimize;

/** A labelled set of values, such as the user id with the attributes now in force. */
class MetricsEvent extends Event {
    MetricsEvent(MetricsRequestBuilder<?> builder) {
        super(builder);
        put("label", builder.label);
        put("params", builder.params);
    }
}
