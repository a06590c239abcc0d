/*
 * The possible outcomes of one metadata request.
 */
package com.apptimize;

/**
 * Outcome of one metadata request. A request that runs out of time is TIMEOUT; EXPIRED is its other name.
 */
enum RequestResult {
    SUCCESS, FAILURE, TIMEOUT, CANCELLED;

    /**
     * EXPIRED is an alias, not a fifth constant: EXPIRED == TIMEOUT, and values() still has four
     * entries.
     */
    static final RequestResult EXPIRED = TIMEOUT;
}
