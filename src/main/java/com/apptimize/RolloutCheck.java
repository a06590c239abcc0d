/*
 * Implementations answer both questions on demand; nothing is passed in.
 */
package com.apptimize;

/** What RolloutManager asks of the app: whether the rollout is decided by hand, and whether the user may take part. */
interface RolloutCheck {
    boolean isManual();

    boolean isEligible();
}
