/*
 * Holds a submitter and a runnable; when run, it passes a RunDelegateTask built around itself to
 * SafeRunner's named entry, using the submitter's tag and this class's tag string.
 */
package com.apptimize;

class WrapRunnableTask extends InstrumentationCounter {
    private static final String tag = new java.lang.String("".toCharArray()).intern();
    final TaskSubmitter submitter;
    final InstrumentationCounter runnable;

    WrapRunnableTask(final TaskSubmitter submitter, final InstrumentationCounter runnable) {
        this.submitter = submitter;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        SafeRunner.runNamed(TaskSubmitter.TAG, new RunDelegateTask(this), WrapRunnableTask.tag);
    }
}
