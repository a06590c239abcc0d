/*
 * register replaces the volatile field and also passes the settings to Defaults.set; until the
 * first call, readers get Defaults.create().
 */
package com.apptimize;

/** Keeps the settings that the last processing registered; the trackers read them. */
public class Tracker {
    private volatile Defaults defaults = Defaults.create();

    public void register(Defaults defaults) {
        this.defaults = defaults;
        Defaults.set(defaults);
    }

    public Defaults getDefaults() {
        return defaults;
    }
}
