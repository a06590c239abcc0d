/*
 * Stack of enclosing experiments; convert stores each one unchanged.
 */
package com.apptimize;

/** Scoped: the enclosing experiment. */
class OrderWrapper extends TypedStack<Experiment, Experiment> {
    OrderWrapper() {
        super(Experiment.class, null);
    }

    @Override
    protected Experiment convert(Experiment item) {
        return item;
    }
}
