/*
 * Builds a JSON object that holds an experiment id and, only when the record implements Targets,
 * its primary and secondary target JSON evaluated against the given context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment as LiveLink reports it: its id and which of its conditions match on this device. The keys are hidden
 * strings.
 */
class ExperimentEntry extends JSONObject {
    private static final String[] KEYS = {"", "", ""};
    final LiveLink sdk;

    ExperimentEntry(LiveLink sdk, Long id, ExperimentRecord record, ExperimentContext context) throws JSONException {
        this.sdk = sdk;
        put(KEYS[0], id);
        // Any other kind of record yields an object holding only the id.
        if (record instanceof Targets) {
            put(KEYS[1], ((Targets) record).primaryTargetsJson(context));
            put(KEYS[2], ((Targets) record).secondaryTargetsJson(context));
        }
    }
}
