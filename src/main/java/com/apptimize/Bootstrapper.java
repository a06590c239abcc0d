/*
 * Buffers log records in a deque of at most 100, dropping the oldest when full, until start() is
 * called with a sink set. start() copies and clears the buffer under its lock, then turns each
 * record into a JSON object and hands it to the sink outside the lock. recordLog and start both
 * lock on the deque, so a record logged during a drain stays buffered for the next start.
 */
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
            // At 100 records the oldest is removed first. For example, the 101st call leaves
            // records 2 through 101.
            if (records.size() == CAPACITY) {
                records.removeFirst();
            }
            records.addLast(new Object[] {level, tag, message, throwable});
        }
    }

    // The keys of a forwarded record are hidden strings.
    private static final String[] KEYS = {"", "", ""};
    /**
     * Volatile, so start() on any thread reads the latest listener passed to setSink.
     */
    private static volatile java.util.function.Consumer<org.json.JSONObject> sink;

    static void setSink(java.util.function.Consumer<org.json.JSONObject> listener) {
        sink = listener;
    }

    /** The live link is connected: hands the kept records on to it, oldest first. */
    static void start() {
        java.util.function.Consumer<org.json.JSONObject> listener = sink;
        // With no sink, nothing is cleared and the records stay buffered for a later start.
        if (listener == null) {
            return;
        }
        Object[][] kept;
        synchronized (records) {
            // Copying and clearing happen together under the lock, so no record is sent twice and
            // recordLog never waits on the sink.
            kept = records.toArray(new Object[0][]);
            records.clear();
        }
        for (Object[] record : kept) {
            try {
                org.json.JSONObject message = new org.json.JSONObject();
                message.put(KEYS[0], record[0]);
                message.put(KEYS[1], record[1]);
                // Only level, tag and message are put; the Throwable in slot 3 is not part of the
                // JSON.
                message.put(KEYS[2], record[2]);
                listener.accept(message);
            } catch (org.json.JSONException e) {
                // a record that does not fit is left out
            }
        }
    }
}
