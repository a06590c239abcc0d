/*
 * Puts the given ClipData on the system clipboard when run; the label field plays no part in run.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts a value on the clipboard (the clipboard wants the main thread or a looper of its own). */
class ClipCopyTask implements Runnable {
    final Context context;
    final ClipData value;
    final String label;

    ClipCopyTask(Context context, ClipData value, String label) {
        this.context = context;
        this.value = value;
        this.label = label;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When no clipboard service is returned, the copy is skipped without any error.
        if (clipboard != null) {
            clipboard.setPrimaryClip(value);
        }
    }
}
