/*
 * Abstract base for the metadata formats: subclasses supply JSON serialization, a priority, their
 * list of strings and the values to preprocess. getVersion has no field of its own and returns
 * getPriority, so a subclass that changes its priority changes its version too.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The metadata a server hands out, in one of its formats (ExperimentConfig: 4, ExperimentSpec: 3). */
public abstract class MetaData {
    public abstract JSONObject toJson() throws JSONException;

    public abstract int getPriority();

    /** The metadata's sequence number: a newer one replaces an older one. */
    public int getVersion() {
        return getPriority();
    }

    /** The one list of strings each format holds: the endpoints that the results upload posts to. */
    public abstract List<String> getVariantNames();

    /** The values this metadata holds, whose resources the preprocessors fetch before it is applied. */
    public abstract List<Flags> collectPrimaryActions();
}
