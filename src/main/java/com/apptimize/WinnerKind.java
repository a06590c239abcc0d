/*
 * Enum with exactly two constants, so a switch over it needs only these two cases.
 */
package com.apptimize;

/** Whether an ApptimizeInstantUpdateOrWinnerInfo tells of an instant update or of a winning variant. */
enum WinnerKind {
    INSTANT_UPDATE,
    WINNER
}
