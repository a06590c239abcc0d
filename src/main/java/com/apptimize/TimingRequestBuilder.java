/*
 * Adds a window value and a QueuedMessage filter to the base builder through chained setters;
 * build() passes the builder to the TimingEvent constructor.
 */
package com.apptimize;

public abstract class TimingRequestBuilder<T extends TimingRequestBuilder<T>> extends BaseRequestBuilder<T,TimingEvent> {
    long window;
    QueuedMessage filter;

    public TimingRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    public T setWindow(long millis) {
        this.window = millis;
        return self();
    }

    public T setFilter(QueuedMessage filter) {
        this.filter = filter;
        return self();
    }

    @Override
    public TimingEvent build() {
        return new TimingEvent(this);
    }
}
