package com.apptimize;

final class PersistTask extends InstrumentationCounter {

    final LifecycleController env;
    final Persister persister;

    PersistTask(LifecycleController env, Persister persister) {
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
