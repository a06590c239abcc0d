/*
 * Maps each RequestResult constant's ordinal to a case number from 1 to 4; slots for any other
 * constant stay 0.
 */
package com.apptimize;

/**
 * Switch table mapping RequestResult constants to case indices.
 */
class EnumOrdinalMap {
  static final int[] ordinalIndex = new int[RequestResult.values().length];

  static {
    // Each NoSuchFieldError is swallowed, so a missing constant leaves its slot at 0.
    try {
      ordinalIndex[RequestResult.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[RequestResult.FAILURE.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[RequestResult.TIMEOUT.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[RequestResult.CANCELLED.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
