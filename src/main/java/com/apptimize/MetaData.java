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

    public abstract List<String> getVariantNames();

    /** The values this metadata holds, whose resources the preprocessors fetch before it is applied. */
    public abstract List<Flags> collectPrimaryActions();

    /** Where the results of this metadata go. The model parses no such list (the JSON keys are hidden): none. */
    public List<String> getEndpoints() {
        return java.util.Collections.emptyList();
    }
}
