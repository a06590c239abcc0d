/*
 * An immutable value object built only inside the package. It records the kind of entry, the ids
 * and names of the instant update or winning test, its start and end, and the user and app key it
 * was computed for.
 */
package com.apptimize;

/**
 * What the library tells an app about an instant update or a winning variant that applies to the user.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final WinnerKind type;
    /**
     * Ids and dates are stored as the caller gives them, typed Object, with no conversion.
     */
    private final Object instantUpdateId;
    private final String instantUpdateName;
    private final Object winningVariantId;
    private final String winningTestName;
    private final Object startDate;
    private final Object endDate;
    private final String customerUserId;
    private final String appKey;

    ApptimizeInstantUpdateOrWinnerInfo(WinnerKind type, Object instantUpdateId, String instantUpdateName,
            Object winningVariantId, String winningTestName, Object startDate, Object endDate,
            String customerUserId, String appKey) {
        this.type = type;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winningVariantId = winningVariantId;
        this.winningTestName = winningTestName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }
}
