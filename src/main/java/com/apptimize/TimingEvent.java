/*
 * Builds the base event from the builder, then adds the builder's window and filter under fixed
 * keys.
 */
package com.apptimize;

/** A participation: which test (with cycle and phase) it was, keyed for sorting. */
class TimingEvent extends Event {
    TimingEvent(TimingRequestBuilder<?> builder) {
        super(builder);
        put("window", builder.window);
        put("filter", builder.filter);
    }
}
