/*
 * A HashMap that is given one key and value while it is built and that also carries an
 * ExperimentManager.
 */
package com.apptimize;

import java.util.HashMap;

/** A map that starts with one entry: the manager sets one attribute through it. */
class SingleEntryMap extends HashMap<String, Object> {
    final ExperimentManager manager;

    SingleEntryMap(ExperimentManager manager, String key, Object value) {
        this.manager = manager;
        // The entry is put after the superclass constructor has run, so it is present once
        // construction ends. Further puts still work.
        put(key, value);
    }
}
