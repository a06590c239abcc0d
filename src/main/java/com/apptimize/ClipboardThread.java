/*
 * Runs a stored Runnable on its own thread through SafeRunner.runNamed, under a name built from a
 * static string table and the kind passed in. The constructor stores the runnable and the kind.
 * run wraps this thread in a ClipboardWriteTask, which reads those package-private fields. The
 * static initializer fills the two-entry table when the class is initialized, so the table is
 * ready before run can use it.
 */
package com.apptimize;

final class ClipboardThread extends Thread {
    ClipboardThread(final Runnable writeClipboardRunnable, final String kind) {
        this.writeClipboardRunnable = writeClipboardRunnable;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The task name is table entry 1, then kind, then entry 0. A null kind appears as the text
        // null through string concatenation.
        SafeRunner.runNamed(
                AppUtils.TAG,
                new ClipboardWriteTask(this),
                stringTable[1] + kind + stringTable[0]);
    }

    final Runnable writeClipboardRunnable;
    final String kind;
    private static final String[] stringTable;
    // Decodes the obfuscated string table.
    static {
        // Fills the table one slot per pass of the labeled loop: each pass turns encoded into a
        // char array, transforms it in place, interns the result and stores it at index.
        String[] table = new String[2];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            // step picks which slot this pass fills: -1 on the first pass, then whatever the
            // previous pass put in next.
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // an empty entry is ready at once (it used to XOR work[0] and crash)
            boolean ready = length != 1;
            while (true) {
                if (!ready) {
                    char[] work = chars;
                    int at = pos;
                    // Transforms exactly one character each time this block is entered, because
                    // length is non-zero whenever control gets here. pos then advances and control
                    // goes back to the length check.
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles with position mod 5. For example, position 7 gives 7 % 5
                        // = 2, so key 45. XOR with the same key twice gives back the original
                        // character.
                        switch (pos % 5) {
                            case 0:
                                key = 57; break;
                            case 1:
                                key = 42; break;
                            case 2:
                                key = 45; break;
                            case 3:
                                key = 22; break;
                            default:
                                key = 67; break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        work = chars;
                        at = length;
                    }
                    ready = true;
                    continue;
                }
                // Every character has been processed, so the finished string is stored.
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // The first pass (step -1) fills slot 0 and sets next to 0. The pass with step
                    // 0 fills slot 1 and assigns stringTable, so the table is published only once
                    // it is full.
                    switch (step) {
                        case 0:
                            target[index] = value;
                            stringTable = table;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                // Not finished yet: loop back to transform the character at pos.
                ready = false;
            }
        }
    }
}
