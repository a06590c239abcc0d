package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the most recent log records, so that they can be handed on once something is listening.
 */
final class Bootstrapper {
    static final int CAPACITY = 100;
    private static final Deque<Object[]> records = new ArrayDeque<Object[]>();

    static void recordLog(String level, String tag, String message, Throwable throwable) {
        synchronized (records) {
            if (records.size() == CAPACITY) {
                records.removeFirst();
            }
            records.addLast(new Object[] {level, tag, message, throwable});
        }
    }
}
