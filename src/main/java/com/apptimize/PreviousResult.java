/*
 * Pairs a test id with its variant id; both are boxed, so either can be null.
 */
package com.apptimize;

/** The variant a test gave the user when its results were last processed. */
class PreviousResult {
    private final Long testId;
    private final Long variantId;

    PreviousResult(Long testId, Long variantId) {
        this.testId = testId;
        this.variantId = variantId;
    }

    Long getTestId() {
        return testId;
    }

    Long getVariantId() {
        return variantId;
    }
}
