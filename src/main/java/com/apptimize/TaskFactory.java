/*
 * Creates timers and tasks, and holds the current EventTracker, whose start and last-received
 * times it returns while holding the instance lock.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TaskFactory {
    private EventTracker settings = new EventTracker();

    public synchronized void setSettings(EventTracker settings) {
      this.settings = settings;
    }

    public Timer newTimer() {
        // Each call creates a new Timer with its own thread, which the caller owns and must
        // cancel.
        return new Timer();
    }

    public synchronized long getStartTime() {
        return settings.getStartTime();
    }

    public synchronized long getLastReceived() {
        return settings.getLastReceived();
    }

    public synchronized ScheduledTask newScheduledTask(InstrumentationCounter counter, Long delayMillis) {
        // Passes the tracker held at this moment; a later setSettings does not affect tasks
        // already built.
        return new ScheduledTask(Scheduling.DEFAULT, counter, delayMillis, settings);
    }

    public Task newTask(InstrumentationCounter counter) {
        return new Task(Scheduling.DEFAULT, counter);
    }

    public void submitTask(ExecutorService queue, InstrumentationCounter counter) {
        // The returned Future is dropped, so an exception thrown by the task stays inside it and
        // is never reported here.
        queue.submit(counter);
    }
}
