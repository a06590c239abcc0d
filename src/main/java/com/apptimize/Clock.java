/*
 * Interface for a timer with reset, start and stop controls and a long timestamp reading.
 */
package com.apptimize;

public interface Clock {
    public void reset();
    public void start();
    public void stop();
    public long getTimestamp();
}
