/*
 * Holds the settings shared by a family of request builders. The ConfigHost handle is fixed at
 * construction. Name, delay, interval, timeout, maxAge, retries and extras are each stored by a
 * setter that returns self(), so a subclass such as BundleRequestBuilder keeps its own type
 * through a chain of calls. Each subclass's build() then turns the builder into its own event
 * type. Values that are never set stay at zero or null.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T,E>,E extends Event> implements Serializable {
    private static final long serialVersionUID = 0L;
    String name;
    private final ConfigHost handle;
    long delay;
    private long timeout;
    private long maxAge;
    long retries;
    private Map<String, Object> extras;
    long interval;

    public BaseRequestBuilder(ConfigHost handle){
        this.handle = handle;
    }

    /**
     * Subclasses return this. Because the return type is T, a chain like
     * BundleRequestBuilder.create().setName(n).setLimit(5) compiles: setName hands back a
     * BundleRequestBuilder, which has setLimit.
     */
    protected abstract T self();

    public ConfigHost getHandle() {
        return handle;
    }

    /**
     * Specify an optional name string.
     */
    public T setName(String name) {
        this.name = name;
        return self();
    }

    /**
     * Specify a delay.
     */
    public T setDelay(long millis) {
        this.delay = millis;
        return self();
    }
    public T setInterval(long millis) {
        this.interval = millis;
        return self();
    }

    /**
     * Specify a maximum age.
     */
    public T setMaxAge(long milliseconds) {
        this.maxAge = milliseconds;
        return self();
    }

    /**
     * Specify a timeout duration.
     */
    public T setTimeout(long millis) {
        this.timeout = millis;
        return self();
    }

    /**
     * Specify number of retries.
     */
    public T setRetries(long retries) {
        this.retries = retries;
        return self();
    }

    /**
     * Add optional arguments.
     */
    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Build a request.
     */
    public abstract E build();

    public long getMaxAge() {
        return maxAge;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Returns null here; EventRequestBuilder overrides it to return the payload it was given.
     */
    public EventData getPayload() {
        return null;
    }
}
