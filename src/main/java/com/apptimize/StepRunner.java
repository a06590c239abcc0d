/*
 * Runs the ten StartSequence steps in a fixed order, from prepare to finish, and then may
 * increment a shared counter.
 */
package com.apptimize;

class StepRunner extends InstrumentationCounter {

    final StartSequence dispatcher;

    StepRunner(StartSequence dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {

        int counter = StartSequence.counter;

        dispatcher.prepare();
        dispatcher.restore();
        dispatcher.configure();
        dispatcher.register();
        dispatcher.attach();
        dispatcher.install();
        dispatcher.schedule();
        dispatcher.start();
        dispatcher.dispatch();
        dispatcher.finish();

        // The counter is read before the steps run. When InstrumentationCounter.counter is
        // nonzero, it is written back one higher, so 4 becomes 5.
        if (InstrumentationCounter.counter != 0) {
            counter++;
            StartSequence.counter = counter;
        }
    }
}
