/*
 * Lock whose acquire and release do nothing, so callers can lock and unlock without checking which
 * lock they hold.
 */
package com.apptimize;

/**
 * The lock SettingsStore uses until initStorage gives it the file lock: it holds nothing.
 */
class NoopStorageLock extends LockFile {
    @Override
    void acquire() {
    }

    @Override
    void release() {
    }
}
