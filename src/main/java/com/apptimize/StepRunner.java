package com.apptimize;

class StepRunner extends InstrumentationCounter {

    final EventDispatcher dispatcher;

    StepRunner(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {

        int counter = EventDispatcher.counter;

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

        if (InstrumentationCounter.counter != 0) {
            counter++;
            EventDispatcher.counter = counter;
        }
    }
}
