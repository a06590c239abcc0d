package com.apptimize;

public abstract class TimingRequestBuilder<T extends TimingRequestBuilder<T>> extends BaseRequestBuilder<T,TimingEvent> {
    private long window;
    private SortOrder filter;

    public TimingRequestBuilder(ConfigHost handle) {
        super(handle);
    }

    public T setWindow(long millis) {
        this.window = millis;
        return self();
    }

    public T setFilter(SortOrder filter) {
        this.filter = filter;
        return self();
    }

    @Override
    public TimingEvent build() {
        return new TimingEvent(this);
    }
}
