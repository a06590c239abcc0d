/*
 * Read-only contract for one experiment's reported metadata; its boxed Long and Boolean return
 * types let any accessor return null.
 */
package com.apptimize;

/** An experiment of the metadata as it is reported: its id and priority. */
public interface ExperimentRecord {
    Long getId();

    Long getPriority();

    // What the manager's winner report reads (Experiment has them all).
    java.util.List<? extends BuildFlags> getActions();

    String getLabel();

    String getType();

    Boolean isSpecial();

    Boolean isDefault();

    Long getStartTime();

    Long getEndTime();
}
