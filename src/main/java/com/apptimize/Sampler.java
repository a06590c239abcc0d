/*
 * Evaluates each item's conditions against an experiment context and records an on or off flag
 * under the item's name, handing out copies of the flag map. Both methods lock the sampler, so a
 * read never sees a sample half done.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sets the feature flags of the metadata's extra items for this install (its sample id). */
public class Sampler {
    private final Object sampleId;
    private final Map<String, Boolean> featureFlags = new HashMap<String, Boolean>();

    public Sampler(Object sampleId) {
        this.sampleId = sampleId;
    }

    /** Each item's flag is on when all of its conditions match in the context. */
    public synchronized void sample(List<SourceNode> items, ExperimentContext context) {
        // A null list leaves the earlier flags untouched.
        if (items == null) {
            return;
        }
        for (SourceNode item : items) {
            boolean on = true;
            for (Condition condition : item.getConditions()) {
                Boolean result = condition.evaluate(context);
                // A null evaluation counts as a failed condition: conditions giving true, null,
                // true turn the item off, and the third is never evaluated.
                if (result == null || !result) {
                    on = false;
                    break;
                }
            }
            // A later item with the same name overwrites an earlier one; an item with no
            // conditions is on.
            featureFlags.put(item.getName(), on);
        }
    }

    public Object getSampleId() {
        return sampleId;
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return new HashMap<String, Boolean>(featureFlags);
    }
}
