/*
 * Chooses a rollout state for the process on each initialize call and exposes it through static
 * query methods. A stored state is recovered first, either from a Config override or from a file;
 * otherwise the user id, parsed as a UUID, is mapped to a fraction in [0,1] and compared with each
 * state's threshold. Both states live in static fields shared by every caller, so the queries
 * reflect only the latest initialize.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private static final String logTag = RolloutManager.class.getSimpleName();

    /**
     * NONE until initialize runs; afterwards at least DEFAULT.
     */
    private static RolloutState currentState = RolloutState.NONE;
    /**
     * NONE means nothing was stored; any other value wins over fresh bucketing in initialize.
     */
    private static RolloutState cachedState = RolloutState.NONE;

    public static void initialize(Context context, String userId, RolloutCheck check) {
        // Set before anything can fail, so a userId that does not parse as a UUID returns early
        // with DEFAULT, not NONE.
        currentState = RolloutState.DEFAULT;

        loadPersistedState(context);

        UUID guid;
        try {
            guid = UUID.fromString(userId);
        } catch (Exception e) {
            return;
        }

        // The do/while(false) runs once and lets each branch break straight to the log line with
        // its chosen state.
        do {
            // In manual mode the UUID bucket is never consulted: a stored state, else eligibility
            // alone, picks the result.
            if (check.isManual()) {
                // If user had a state already, keep it
                if (cachedState != RolloutState.NONE) {
                    currentState = cachedState;
                    break;
                }
                if (check.isEligible()) {
                    currentState = RolloutState.ACTIVE;
                    break;
                }
                currentState = RolloutState.DEFAULT;
                break;
            }

            // If user had a state already, keep it
            if (cachedState != RolloutState.NONE) {
                currentState = cachedState;
                break;
            }

            // Eligible users inside the ACTIVE threshold become ACTIVE and, if also inside the
            // ENABLED threshold, ENABLED; the rest become EXCLUDED.
            if (check.isEligible()) {
                if (isInRollout(guid, RolloutState.ACTIVE)) {
                    currentState = RolloutState.ACTIVE;
                    if (isInRollout(guid, RolloutState.ENABLED)) {
                        currentState = RolloutState.ENABLED;
                    }
                } else {
                    currentState = RolloutState.EXCLUDED;
                }
            } else {
                // Ineligible users try PENDING first, then ENABLED; falling outside both leaves
                // DEFAULT.
                if (isInRollout(guid, RolloutState.PENDING)) {
                    currentState = RolloutState.PENDING;
                    break;
                }
                if (isInRollout(guid, RolloutState.ENABLED)) {
                    currentState = RolloutState.ENABLED;
                    break;
                }
            }


        } while (false);
        ApptimizeLogger.debug(logTag, strings[0] + currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isActive() {
        return (currentState == RolloutState.ACTIVE) || (currentState == RolloutState.ENABLED);
    }

    public static boolean isPending() {
        return currentState == RolloutState.PENDING;
    }

    public static boolean isEnabled() {
        return currentState == RolloutState.ENABLED;
    }

    private static boolean isInRollout(UUID guid, RolloutState targetState) {
        // A stored state equal to the target counts as inside without bucketing.
        if (cachedState == targetState) {
            return true;
        }
        // The mask keeps the low 28 bits and dividing by the same mask value maps them onto [0,1];
        // for example low bits 0x8000000 give 134217728 / 268435455 ≈ 0.5, so the user is in only
        // when the state's fraction exceeds about 0.5. The same UUID always lands on the same
        // point.
        long value = guid.getLeastSignificantBits() & 0xFFFFFFFL;
        if (value / 268435455.0 < targetState.getFraction()) {
            return true;
        }
        return false;
    }

    private static void loadPersistedState(Context context) {
        // A Config value other than NONE overrides the file, which is then not read.
        if (Config.rolloutState != RolloutState.NONE) {
            cachedState = Config.rolloutState;
            ApptimizeLogger.debug(logTag, strings[5] + cachedState.getValue());
            return;
        }

        cachedState = RolloutState.NONE;

        // Starting from NONE's value means a missing or unparsable token still resolves to NONE
        // below.
        long value = cachedState.getValue();

        File rolloutFile = new File(strings[4], strings[3]);
        String readResult = CommonUtils.readFileToken(rolloutFile);

        if (readResult != null) {
            try {
                value = Long.parseLong(readResult);
            } catch (Exception e) {
                ApptimizeLogger.debugQuiet(logTag, strings[1] + readResult, e);
            }
        }

        // A number that equals no state's value leaves cachedState as NONE.
        for (RolloutState loop : RolloutState.values()) {
            if (loop.getValue() == value) {
                cachedState = loop;
                break;
            }
        }

        // Logged whenever the file gave a token, even when parsing failed and the result is NONE.
        if (readResult != null) {
            ApptimizeLogger.debug(logTag, strings[2] + cachedState.getValue());
       }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, so index 6
        // uses the case 1 key.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
