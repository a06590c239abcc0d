/*
 * An immutable snapshot of one enrollment, built only inside the package. It holds the test and
 * variant identity, the end and enrollment dates, the phase and participation figures, and the
 * user and app key.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the library tells an app about one test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final String variantId;
    private final String variantCode;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testEndDate;
    private final Date enrolledDate;
    private final Integer participationPhase;
    private final Object cycle;
    /**
     * A primitive and always set, unlike participationPhase, which may be null.
     */
    private final int currentPhase;
    private final Integer participationCount;
    private final String customerUserId;
    private final String appKey;

    ApptimizeTestInfo(String testName, Object variantId, Object variantCode, String enrolledVariantName, Long testId,
            Date testEndDate, Date enrolledDate, Integer participationPhase, Object cycle, int currentPhase,
            Integer participationCount, String customerUserId, String appKey) {
        this.testName = testName;
        // Ids of any type become strings here, once; for example, a Long 42 becomes "42", and null
        // stays null.
        this.variantId = variantId == null ? null : String.valueOf(variantId);
        this.variantCode = variantCode == null ? null : String.valueOf(variantCode);
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testEndDate = testEndDate;
        this.enrolledDate = enrolledDate;
        this.participationPhase = participationPhase;
        this.cycle = cycle;
        this.currentPhase = currentPhase;
        this.participationCount = participationCount;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /** True once the user has taken part in the test in its current phase. */
    public boolean userHasParticipated() {
        // Participation counts only in the current phase: a recorded phase 2 with current phase 3
        // gives false, and so does a null phase.
        return participationPhase != null && participationPhase.intValue() == currentPhase;
    }
}
