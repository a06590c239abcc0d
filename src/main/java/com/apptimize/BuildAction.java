/*
 * Extends BuildFlags by turning its flag values into view actions once, at construction, and
 * keeping them in a Data holder.
 */
package com.apptimize;

import java.util.List;

/** An experiment action whose values are view actions; the experiment hands them its priority. */
public class BuildAction extends BuildFlags {
    /** The view actions of a BuildAction. */
    public static class Data {
        public final List<Action> actions;

        Data(List<Action> actions) {
            this.actions = actions;
        }
    }

    private final Data data;

    public BuildAction(List<Flags> values) {
        super(values);
        // Converted from the same list that is handed to the superclass, so getFlagValues and
        // getData describe the same values.
        this.data = new Data(Flags.toActions(values));
    }

    public Data getData() {
        return data;
    }
}
