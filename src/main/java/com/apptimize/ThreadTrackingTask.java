/*
 * Records the current thread as the dispatcher's running thread while the scheduled runnable
 * executes, wraps the run in session tracker begin and end calls, and restores the previous thread
 * afterwards, even if the runnable throws.
 */
package com.apptimize;

class ThreadTrackingTask extends InstrumentationCounter {
    final ScheduleRunnableTask owner;

    ThreadTrackingTask(final ScheduleRunnableTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            final Thread oldThread = this.owner.dispatcher.runningThread;
            this.owner.dispatcher.runningThread = Thread.currentThread();

            try {
                final SessionTracker sessionTracker = TrackingRegistry.sessionTracker;
                if (sessionTracker != null) {
                    sessionTracker.beginTask(this.owner.runnable);
                }

                this.owner.runnable.run();
            } finally {
                final SessionTracker sessionTracker = TrackingRegistry.sessionTracker;
                if (sessionTracker != null) {
                    sessionTracker.endTask();
                }

                // Restoring the saved value instead of clearing it keeps an outer run's thread
                // recorded when runs are nested.
                this.owner.dispatcher.runningThread = oldThread;
            }
        }
    }
}
