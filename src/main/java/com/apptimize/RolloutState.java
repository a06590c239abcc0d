/*
 * Six states, each pairing an integer code from 0 to 5 with a fraction between 0.0 and 0.5.
 */
package com.apptimize;

/**
 * The staged-rollout states: the value persisted for each, and the share of users (by the low bits of their id)
 * that the state takes. The shares are this build's own choice: nothing in the code gives them.
 */
enum RolloutState {
    /**
     * Codes match declaration order, yet getValue, not ordinal, is the number to persist.
     */
    NONE(0, 0.0), DEFAULT(1, 0.0), ACTIVE(2, 0.5), ENABLED(3, 0.25), EXCLUDED(4, 0.0), PENDING(5, 0.1);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
