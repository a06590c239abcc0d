/*
 * Adds a label and a parameter map to the base builder through chained setters; build() passes the
 * builder to the MetricsEvent constructor.
 */
package com.apptimize;

import java.util.Map;

public abstract class MetricsRequestBuilder<T extends MetricsRequestBuilder<T>> extends BaseRequestBuilder<T,MetricsEvent> {
    Map<String, Object> params;
    String label;

    public MetricsRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public MetricsEvent build() {
        return new MetricsEvent(this);
    }
}
