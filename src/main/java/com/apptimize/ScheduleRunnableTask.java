/*
 * Pairs a dispatcher with a runnable and, when run, executes the runnable through SafeRunner
 * inside a ThreadTrackingTask, which records the running thread.
 */
package com.apptimize;

class ScheduleRunnableTask extends InstrumentationCounter {
    final InstrumentationCounter runnable;
    final Dispatcher dispatcher;

    ScheduleRunnableTask(final Dispatcher dispatcher, final InstrumentationCounter r) {
        this.dispatcher = dispatcher;
        this.runnable = r;
    }

    @Override
    public void run() {
        SafeRunner.run(Dispatcher.TAG, new ThreadTrackingTask(this));
    }
}
