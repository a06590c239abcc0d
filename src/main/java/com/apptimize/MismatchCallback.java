/*
 * Packs a checksum mismatch into a map with fixed keys, copying the component name and both
 * checksums from the task's check task, and keeps the task itself in a field.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The report of a checksum that stayed different from the hub's (ChecksumMismatchTask): which component,
 * in which process, and both checksums.
 */
class MismatchCallback extends HashMap<String, Object> {
    final ChecksumMismatchTask task;

    MismatchCallback(ChecksumMismatchTask task, String processName) {
        this.task = task;
        put("name", task.checkTask.name);
        put("process", processName);
        put("msgChecksum", task.checkTask.msgChecksum);
        put("myChecksum", task.checkTask.myChecksum);
    }
}
