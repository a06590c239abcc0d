/*
 * Both methods go through Apptimize.instance, and read looks the name up in the manager and
 * records participation only on a hit.
 */
package com.apptimize;

/**
 * The readers' way to the running manager: the value of a variable for a key, and the manager itself.
 * Both answer null before the library is started.
 */
final class VariableValues {
    private VariableValues() {
    }

    /**
     * Null while Apptimize.instance is unset, otherwise whatever manager that instance returns.
     */
    static ExperimentManager manager() {
        return Apptimize.instance == null ? null : Apptimize.instance.getExperimentManager();
    }

    /** The value the metadata gives the variable, taking part in its test; null when it gives none. */
    static Object read(String name) {
        ExperimentManager manager = manager();
        if (manager == null || name == null) {
            return null;
        }
        Bucket variable = manager.getVariable(name);
        if (variable == null) {
            return null;
        }
        // Participation is recorded only for a variable that was found, and before its value is
        // handed back.
        manager.participate(name);
        return variable.getValue();
    }
}
