/*
 * Stores an action's string value, fixed at construction, and a Long priority that apply sets
 * after construction and replaces on every later call.
 */
package com.apptimize;

/**
 * One action of a change: its value is the id of the event it reports, or the value it sets.
 */
class Action {
    private final String value;

    Action(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    private Long priority;

    /** Hands the action the id of the experiment it belongs to (Experiment's constructor). */
    void apply(Long priority) {
        this.priority = priority;
    }
}
