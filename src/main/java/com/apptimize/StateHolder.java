/*
 * Pairs an owner reference with a volatile ready flag, so a write to the flag on one thread is
 * visible to other threads.
 */
package com.apptimize;

class StateHolder {
    
    public InstrumentationCounter owner;
    
    StateHolder(InstrumentationCounter owner) {
        this.owner = owner;
    }
    
    public volatile boolean ready = false;
}
