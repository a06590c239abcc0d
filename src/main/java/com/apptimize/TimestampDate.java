/*
 * A null time becomes 0L before unboxing, so it throws no NullPointerException; the second
 * argument is ignored.
 */
package com.apptimize;

import java.util.Date;

/** A Date from a time in milliseconds that may be missing (then the epoch). */
class TimestampDate extends Date {
    TimestampDate(Long time, Object unused) {
        super(time == null ? 0L : time);
    }
}
