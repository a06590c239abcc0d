/*
 * Saves through the persister, but only when the config's scheduler reports enabled; otherwise run
 * does nothing.
 */
package com.apptimize;

final class PersistTask extends InstrumentationCounter {

    final ClientConfig env;
    final Persister persister;

    PersistTask(ClientConfig env, Persister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getScheduler().isEnabled()) {
            persister.save();
        }
    }
}
