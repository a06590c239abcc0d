/*
 * Every record call logs first, then filters by level and appends to a bounded deque under that
 * deque's own lock; reportEvent and execute with a payload are thin paths into record. execute
 * with a Runnable is separate: SafeRunner runs the job on Scheduling's executor under a name built
 * from the kind.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * The runtime's storage of reports (ClientConfig.getStorage()) and the executor of its background jobs. Reports
 * of a kind at or after the level set are kept, the newest CAPACITY of them, for the upload to take; every report
 * is logged.
 */
class TaskExecutor {
    static final String TAG = TaskExecutor.class.getSimpleName();
    static final int CAPACITY = 100;

    private final Deque<Object[]> reports = new ArrayDeque<Object[]>();
    /**
     * Volatile so a level set on one thread is seen by record on others; until set, kinds ordered
     * before ERROR are dropped.
     */
    private volatile LogLevel level = LogLevel.ERROR;

    /** Keeps reports from this kind on (ReflectiveFeatureCheck sets VERBOSE: keep all). */
    void set(LogLevel level) {
        this.level = level;
    }

    /** Records a report of the given kind, e.g. an exception or a certificate. */
    void record(LogLevel kind, Object detail) {
        ApptimizeLogger.debug(TAG, kind + " " + detail, detail instanceof Throwable ? (Throwable) detail : null);
        // The kinds are compared by ordinal, so LogLevel's declaration order decides what is kept;
        // the logging above happens either way.
        if (kind.ordinal() < level.ordinal()) {
            return;
        }
        synchronized (reports) {
            // At CAPACITY the oldest report is removed first, so the deque never holds more than
            // 100: the 101st record drops the first.
            if (reports.size() == CAPACITY) {
                reports.removeFirst();
            }
            reports.addLast(new Object[] {kind, detail, System.currentTimeMillis()});
        }
    }

    void reportEvent(EventType type) {
        reportEvent(type, null);
    }

    void reportEvent(EventType type, Map<String, String> data) {
        record(LogLevel.REPORT, data == null ? type : type + " " + data);
    }

    /** Records a report given as a payload of named values (a checksum mismatch between processes). */
    void execute(LogLevel kind, Map<String, Object> payload) {
        record(kind, payload);
    }

    /** Runs a background job of the given kind on the shared executor; a failure is logged, not thrown. */
    void execute(LogLevel kind, Runnable job) {
        Scheduling.executor.execute(new Runnable() {
            @Override
            public void run() {
                SafeRunner.runNamed(TAG, job, kind + " ");
            }
        });
    }
}
