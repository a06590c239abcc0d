/*
 * Pipeline that descends into a condition only when it evaluates to a non-null bucket for the
 * stored key and user, and skips experiment and session subtrees entirely. The bucket stays in
 * cachedResult while the condition's subtree is walked, then the previous value comes back, so
 * nested conditions act like a stack.
 */
package com.apptimize;

class KeyedFilter extends Pipeline {

    private final String apiKey;
    private final String userId;

    private Integer cachedResult = null;

    static private final String warningMessage = decode("");

    public KeyedFilter(String apiKey, String userId, Visitor target) {
        super(target);
        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public boolean visit(ConditionItem condition) {
        // Saving here and restoring in finally keeps an outer condition's bucket after a nested
        // one finishes, even if evaluate throws.
        Integer saved = cachedResult;

        try {
            cachedResult = condition.evaluate(apiKey, userId);
            if (cachedResult != null) {
                // The subtree is walked through the normal pipeline path while cachedResult holds
                // this bucket; the returned flag is ignored.
                super.visit(condition);
                return true;
            }
            // A null bucket stops descent into this condition and is logged at debug level.
            ApptimizeLogger.debugForced(Sdk.TAG, warningMessage);
            return false;
        }
        finally {
            cachedResult = saved;
        }
    }

    /** The bucket of the allocation being visited (FilterVisitor reads it), null outside one. */
    Integer getCachedResult() {
        return cachedResult;
    }

    // ignore these
    @Override
    public boolean visit(Experiment experiment) {
        return true;
    }

    @Override
    public boolean visit(SessionNode user) {
        return true;
    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
